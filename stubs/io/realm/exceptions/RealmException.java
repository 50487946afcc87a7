/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the general error
 * the stand-in throws, e.g. when the Realm file cannot be read or written or an async transaction
 * fails without an error callback. */
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
