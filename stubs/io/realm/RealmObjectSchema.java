/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the stored fields
 * of one class, as a migration sees them. The data model itself is the Java class: a field added
 * here is read from the file with its default value (0, false or null), as in Realm. */
package io.realm;

import java.util.List;

public class RealmObjectSchema {

    private final String className;
    private final List<String> fields;

    RealmObjectSchema(String className, List<String> fields) {
        this.className = className;
        this.fields = fields;
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        // This stub checks fieldType only for null. Realm also throws IllegalArgumentException for
        // a type it cannot store as a field.
        if (fieldType == null) {
            throw new IllegalArgumentException("Field type can not be null");
        }
        if (fields.contains(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.add(fieldName);
        return this;
    }
}
