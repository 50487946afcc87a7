/*
 * Supplies the settings for the object-decoding module to the dynamic-loading base class: the
 * module name, the creator class name and the minimum version. It also supplies the hook that
 * turns the binder for that module into a remote decoder delegate. Only one instance exists,
 * created lazily.
 */
package com.huawei.hms.mlsdk.mlvision;

import android.os.IBinder;
import android.os.IInterface;

import com.huawei.hms.ml.common.object.IRemoteObjectCreator;
import com.huawei.hms.mlsdk.dynamic.AbstractInitializer;

public class ObjectInitializer extends AbstractInitializer {
    public static ObjectInitializer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override // com.huawei.hms.mlsdk.dynamic.AbstractInitializer
    protected IInterface generateDynamicDelegateBridge(IBinder iBinder) throws Exception {
        // Wraps the binder in the generated Stub proxy and asks the remote creator for a new
        // decoder delegate; any exception goes back to the base class.
        return IRemoteObjectCreator.Stub.asInterface(iBinder).newRemoteObjectDecoderDelegate();
    }

    @Override // com.huawei.hms.mlsdk.dynamic.AbstractInitializer
    protected int getMinApkVersion() {
        return 10000300;
    }

    @Override // com.huawei.hms.mlsdk.dynamic.AbstractInitializer
    protected String getCreatorClass() {
        return "com.huawei.hms.mlkit.object.Creator";
    }

    @Override // com.huawei.hms.mlsdk.dynamic.AbstractInitializer
    protected String getModuleName() {
        return "huawei_module_mlkit_object";
    }

    private static final class InstanceHolder {
        /**
         * Holder idiom: INSTANCE is built the first time getInstance touches this class, and class
         * initialization makes that happen once.
         */
        static final ObjectInitializer INSTANCE = new ObjectInitializer();
    }

    private ObjectInitializer() {
    }

    @Override // com.huawei.hms.mlsdk.dynamic.AbstractInitializer
    public synchronized IInterface getDynamicDelegate() {
        return super.getDynamicDelegate();
    }

    @Override // com.huawei.hms.mlsdk.dynamic.AbstractInitializer
    public void release() {
    }
}
