/*
 * On API 23 and later, checks whether the active network has a VPN transport and returns one of
 * two strings to match. On older APIs or on any error, such as having no active network, it
 * returns a third fallback string.
 */
package ms.bz.bd.c.Pgl;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

final class d0_2 extends pblb.pgla {
   @Override
   protected Object b(int code, long value, String text, Object extra) {
      // getActiveNetwork exists only from API 23, hence the version check.
      if (Build.VERSION.SDK_INT >= 23) {
         try {
            ConnectivityManager manager = (ConnectivityManager) pgla.a().c().getSystemService(
                    (String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
            Network network = manager.getActiveNetwork();
            // transport 4 is NetworkCapabilities.TRANSPORT_VPN
            return (String) (manager.getNetworkCapabilities(network).hasTransport(4) ?
                    pblk.a(16777217, 0, 0L, "", new byte[]{}) :
                    pblk.a(16777217, 0, 0L, "", new byte[]{}));
         } catch (Throwable e) {
         }
      }

      return (String) pblk.a(16777217, 0, 0L, "", new byte[]{});
   }
}
