/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the classes stored
 * in a Realm file, by simple class name, as a migration sees them. */
package io.realm;

import java.util.List;

public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /**
     * The stored class of that simple name, or null when the file holds no such class.
     */
    public RealmObjectSchema get(String className) {
        List<String> fields = store.storedFields(className);
        return fields == null ? null : new RealmObjectSchema(className, fields);
    }
}
