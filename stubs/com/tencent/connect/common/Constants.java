/* Stand-in for Tencent QQ Connect SDK (service not available here): the login parameter keys. */
package com.tencent.connect.common;

public class Constants {
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_RESTORE_LANDSCAPE = "key_restore_landscape";

    private Constants() {
    }
}
