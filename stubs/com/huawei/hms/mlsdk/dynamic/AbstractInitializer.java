/* Stand-in for Huawei HMS ML Kit dynamic modules (service not available here): base of the module
   initializers. The HMS Core module (getModuleName) is never installed here, so there is no
   delegate to load. */
package com.huawei.hms.mlsdk.dynamic;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AbstractInitializer {

    protected abstract IInterface generateDynamicDelegateBridge(IBinder iBinder) throws Exception;

    protected abstract int getMinApkVersion();

    protected abstract String getCreatorClass();

    protected abstract String getModuleName();

    /**
     * The module's delegate; null, because the module is not installed.
     */
    public synchronized IInterface getDynamicDelegate() {
        return null;
    }

    /**
     * No delegate was loaded, so there is nothing to release.
     */
    public void release() {
    }
}
