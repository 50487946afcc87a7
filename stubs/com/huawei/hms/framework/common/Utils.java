/* Stand-in for Huawei HMS framework common (service not available here): the process checks the
   app's HMS network files use. */
package com.huawei.hms.framework.common;

import android.content.Context;

public class Utils {
    private Utils() {
    }

    /**
     * Whether this process runs 64-bit code, read from the running VM's architecture
     * ("aarch64", "x86_64" ...).
     */
    public static boolean is64Bit(Context context) {
        String arch = System.getProperty("os.arch");
        return arch != null && arch.contains("64");
    }
}
