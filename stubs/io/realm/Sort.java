/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the sort orders
 * that RealmQuery.sort and RealmResults.sort take. */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
