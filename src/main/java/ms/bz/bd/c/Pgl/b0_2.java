/*
 * Reports whether the context from pgla.a().c() belongs to a debuggable app; a null context, a
 * null ApplicationInfo or any thrown error gives false.
 */
package ms.bz.bd.c.Pgl;

import android.content.Context;

final class b0_2 extends pblb.pgla {
   @Override
   protected Object b(int code, long value, String text, Object extra) {
      boolean debuggable;
      try {
         Context context = pgla.a().c();
         debuggable = false;
         if (context != null) {
            // flag 2 is ApplicationInfo.FLAG_DEBUGGABLE
            if (context.getApplicationInfo() != null && (context.getApplicationInfo().flags & 2) != 0) {
               debuggable = true;
            } else {
               debuggable = false;
            }
         }
      } catch (Throwable e) {
         debuggable = false;
      }

      return debuggable;
   }
}
