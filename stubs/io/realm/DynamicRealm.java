/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the Realm handed to
 * a RealmMigration; it gives the schema stored in the file. */
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
