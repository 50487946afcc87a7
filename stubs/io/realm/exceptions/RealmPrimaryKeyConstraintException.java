/* Stand-in for Realm (not runnable here: native code + bytecode transformer): thrown by
 * Realm.insert when an object with the same primary key value is already stored. */
package io.realm.exceptions;

public class RealmPrimaryKeyConstraintException extends RealmException {

    public RealmPrimaryKeyConstraintException(String detailMessage) {
        super(detailMessage);
    }
}
