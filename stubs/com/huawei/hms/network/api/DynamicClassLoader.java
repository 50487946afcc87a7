/* Stand-in for Huawei HMS Network Kit (service not available here): the class loader over the
   kit's archive paths, handed on to the platform's PathClassLoader. */
package com.huawei.hms.network.api;

import dalvik.system.PathClassLoader;

public class DynamicClassLoader extends PathClassLoader {
    public DynamicClassLoader(String dexPath, String librarySearchPath, ClassLoader parent) {
        super(dexPath, librarySearchPath, parent);
    }
}
