/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the migration that
 * the store calls, inside a write transaction, when the configured schema version is higher than
 * the one stored in the file. */
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
