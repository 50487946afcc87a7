package ms.bz.bd.c.Pgl;

import android.content.Context;

import com.bytedance.sdk.openadsdk.api.plugin.ud_2;

import java.io.File;

/**
 * Returns the absolute path of a named subdirectory under ud_2.i for the context from
 * pgla.a().c(), creating it and any parents when missing; the path is returned even if mkdirs
 * fails.
 */
final class b_2 extends pblb.pgla {
   @Override
   public Object b(int code, long value, String text, Object extra) {
      Context context = pgla.a().c();
      File directory = new File(ud_2.i(context),
              (String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
      if (!directory.exists()) {
         directory.mkdirs();
      }

      return directory.getAbsolutePath();
   }
}
