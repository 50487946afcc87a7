/* Stand-in for Huawei HMS ML Kit object module (service not available here): the binder interface
   of the module's creator. The module is never installed, so no remote proxy exists: asInterface
   gives only a creator living in this process, or null. */
package com.huawei.hms.ml.common.object;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteObjectCreator extends IInterface {
    IInterface newRemoteObjectDecoderDelegate() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteObjectCreator {
        private static final String DESCRIPTOR = "com.huawei.hms.ml.common.object.IRemoteObjectCreator";

        public static IRemoteObjectCreator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemoteObjectCreator ? (IRemoteObjectCreator) local : null;
        }
    }
}
