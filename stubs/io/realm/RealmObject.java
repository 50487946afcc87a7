/* Stand-in for Realm (not runnable here: native code + bytecode transformer): base class of the
 * entities. An object read from a Realm is the stored instance itself (managed): its setters
 * called inside a write transaction are saved on commit and undone by cancelTransaction. An
 * object built with new stays unmanaged until Realm.insert stores a copy of it. */
package io.realm;

public abstract class RealmObject {

    /**
     * The store that holds this instance, or null when it is unmanaged or has been deleted.
     * Transient, so the store's JSON leaves it out.
     */
    transient RealmStore realmStore;
    /**
     * Set once a managed instance is deleted (or its insert is rolled back).
     */
    transient boolean realmRemoved;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            if (realmRemoved) {
                throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
            }
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        realmStore.remove(this);
    }

    /**
     * Queries run synchronously here, so an object is always loaded.
     */
    public final boolean isLoaded() {
        return true;
    }
}
