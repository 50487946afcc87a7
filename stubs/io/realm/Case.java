/* Stand-in for Realm (not runnable here: native code + bytecode transformer): whether a string
 * condition of a RealmQuery compares letters with or without regard to case. */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
