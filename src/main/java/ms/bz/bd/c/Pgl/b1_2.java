/*
 * Queries a content provider URI and returns the string in one named column of the first row, or
 * null when the cursor is null, has no rows or the read fails.
 */
package ms.bz.bd.c.Pgl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class b1_2 {
   private final Context a;

   public String a() {
      Uri uri = Uri.parse((String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
      Cursor cursor = this.a.getContentResolver().query(uri, null, null, null, null);
      String value = null;
      if (cursor != null) {
         try {
            if (cursor.moveToNext()) {
               value = cursor.getString(cursor.getColumnIndex(
                       (String) pblk.a(16777217, 0, 0L, "", new byte[]{})));
            }
         } catch (Throwable e) {
            // A read error is passed to pblk.a and value stays null; only if that call also throws
            // is the cursor closed here and that second error rethrown, otherwise the close below
            // runs.
            try {
               pblk.a(16777217, 0, 0L, "", new byte[]{});
            } catch (Throwable reportError) {
               try {
                  cursor.close();
               } catch (Throwable closeError) {
               }

               throw reportError;
            }
         }

         try {
            cursor.close();
         } catch (Throwable e) {
         }
      }

      return value;
   }

   public b1_2(Context context) {
      this.a = context;
   }
}
