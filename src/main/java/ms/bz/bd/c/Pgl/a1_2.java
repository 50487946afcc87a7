/*
 * Binds to a service, waits a fixed time for it to connect, then makes one binder call carrying
 * this app's package name, a hex digest of its first signing certificate and a key, and returns
 * the string reply. The connection callbacks store the binder wrapper in c, and b() reads c after
 * its wait from a worker thread. The certificate digest is computed once and cached in b. The
 * service is unbound before b() returns whenever bindService reported success.
 */
package ms.bz.bd.c.Pgl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import java.security.MessageDigest;

public class a1_2 {
   final private Context a;
   /**
    * Cached hex digest of the first signing certificate; because the check is on null, a failed
    * computation is retried on the next call.
    */
   private String b;
   /**
    * Written by the connection callbacks on the main thread and read by b() after its sleep, so it
    * is still null if the service has not connected in time.
    */
   private g1_2 c;
   ServiceConnection d = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         a1_2.this.c = new g1_2(binder);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         a1_2.this.c = null;
      }
   };

   private String a(g1_2 service, String key) {
      String packageName = this.a.getPackageName();
      String cachedHash = this.b;
      if (cachedHash == null) {
         Signature[] signatures = null;
         try {
            // Flag 64 is PackageManager.GET_SIGNATURES; any lookup failure leaves signatures null,
            // and then the digest is null.
            signatures = this.a.getPackageManager().getPackageInfo(packageName, 64).signatures;
         } catch (Exception e) {
         }

         // hex digest of the first signing certificate
         String digestHex;
         if (signatures != null && signatures.length > 0) {
            byte[] certificate = signatures[0].toByteArray();
            try {
               MessageDigest digest = MessageDigest.getInstance((String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
               if (digest != null) {
                  byte[] hashed = digest.digest(certificate);
                  StringBuilder builder = new StringBuilder();
                  for (byte value : hashed) {
                     // value & 255 | 256 always lies between 0x100 and 0x1ff, so substring(1,3)
                     // yields exactly two hex digits with a leading zero; for example byte 0x0a
                     // gives 10a, kept as 0a.
                     builder.append(Integer.toHexString(value & 255 | 256).substring(1, 3));
                  }
                  digestHex = builder.toString();
               } else {
                  digestHex = null;
               }
            } catch (Exception e) {
               digestHex = null;
            }
         } else {
            digestHex = null;
         }

         this.b = digestHex;
      }

      String signatureHash = this.b;
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      String result = null;
      try {
         data.writeInterfaceToken((String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
         data.writeString(packageName);
         data.writeString(signatureHash);
         data.writeString(key);
         // Transaction code 1 with flags 0 is a blocking call; readException rethrows any remote
         // exception, and the catch then leaves result null.
         service.a.transact(1, data, reply, 0);
         reply.readException();
         result = reply.readString();
      } catch (Exception e) {
         pblk.a(16777217, 0, 0L, "", new byte[]{});
      } finally {
         // Both parcels are recycled whether the call succeeded or not.
         data.recycle();
         reply.recycle();
      }

      return result;
   }

   public String b(v0_2.pblb callback) {
      boolean bound = true;
      // Must run off the main thread: ServiceConnection callbacks arrive there, so sleeping on it
      // would keep c from ever being set during the wait.
      if (Looper.myLooper() == Looper.getMainLooper()) {
         throw new IllegalStateException((String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
      }
      Intent intent = new Intent();
      intent.setComponent(
              new ComponentName(
                      (String) pblk.a(16777217, 0, 0L, "", new byte[]{}),
                      (String) pblk.a(16777217, 0, 0L, "", new byte[]{})
              )
      );
      intent.setAction((String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
      String result = null;

      failed:
      {
         boolean bindResult;
         try {
            // Flag 1 is Context.BIND_AUTO_CREATE; if the bind throws, the connection counts as
            // unbound so no unbind is tried.
            bindResult = this.a.bindService(intent, this.d, 1);
         } catch (Throwable e) {
            bound = false;
            break failed;
         }

         if (bindResult) {
            try {
               // gives the service time to connect
               try {
                  SystemClock.sleep(3000L);
               } catch (Exception e) {
               }
               // c is read once after the wait with no retry, so a slow connection yields null and
               // the callback is not called.
               g1_2 service = this.c;
               if (service != null) {
                  result = this.a(service, (String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
                  if (callback != null) {
                     callback.i(result);
                  }
               }
            } catch (Throwable e) {
               // Any error after binding jumps past this block; the code there still unbinds and
               // returns result, which may already be set if the callback itself threw.
               break failed;
            }
         } else {
            bound = false;
         }

         // Unbinding only happens when bindService returned true, since unbinding a connection
         // that was never bound would throw.
         if (bound) {
            this.a.unbindService(this.d);
         }
         return result;
      }

      // This call runs only on the failure path; if it throws, the service is still unbound before
      // the error is rethrown.
      try {
         pblk.a(16777217, 0, 0L, "", new byte[]{});
      } catch (Throwable e) {
         if (bound) {
            this.a.unbindService(this.d);
         }
         throw e;
      }

      if (bound) {
         this.a.unbindService(this.d);
      }
      return result;
   }

   public a1_2(Context context) {
      pblk.a(16777217, 0, 0L, "", new byte[]{});
      this.a = context;
   }
}
