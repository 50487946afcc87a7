/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the handle that
 * Realm.executeTransactionAsync returns; cancelling it keeps a transaction that has not run yet
 * from running. */
package io.realm;

public interface RealmAsyncTask {

    void cancel();

    boolean isCancelled();
}
