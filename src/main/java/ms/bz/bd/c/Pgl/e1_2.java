/*
 * Binder proxy that sends transaction code 1 carrying only an interface token and reads back one
 * string. Any failure, including a remote exception rethrown by readException, is printed and
 * yields null. Both parcels are recycled afterwards.
 */
package ms.bz.bd.c.Pgl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class e1_2 implements IInterface {
    private final IBinder a;

    public e1_2(IBinder binder) {
        this.a = binder;
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }

    public String i() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result = null;

        try {
            data.writeInterfaceToken(
                    (String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
            this.a.transact(1, data, reply, 0);
            reply.readException();
            result = reply.readString();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        data.recycle();
        reply.recycle();
        return result;
    }
}
