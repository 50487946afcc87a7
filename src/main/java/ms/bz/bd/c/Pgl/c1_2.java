/*
 * Loads a class by name at construction, creates an instance with its no-argument constructor and
 * looks up a public method that takes a Context. a() invokes that method on the instance with the
 * stored context and returns the String result. A failure during setup leaves the instance or
 * method null, and a() then returns null; an invoke error also gives null.
 */
package ms.bz.bd.c.Pgl;

import android.content.Context;

import java.lang.reflect.Method;

public class c1_2 {
   private final Context a;
   private Class b;
   private Object c;
   private Method d;

   public String a() {
      Context context = this.a;
      Method method = this.d;
      Object instance = this.c;
      if (instance == null || method == null) {
         return null;
      } else {
         try {
            return (String) method.invoke(instance, context);
         } catch (Exception e) {
            return null;
         }
      }
   }

   public c1_2(Context context) {
      this.a = context;

      try {
         this.b = Class.forName(
                 (String) pblk.a(16777217, 0, 0L, "", new byte[]{}));
         this.c = this.b.newInstance();
      } catch (Exception e) {
      }

      try {
         // If Class.forName failed, b is null and this throws a NullPointerException, which is
         // caught so d stays null.
         this.d = this.b.getMethod(
                 (String) pblk.a(16777217, 0, 0L, "", new byte[]{}), Context.class);
      } catch (Exception e) {
      }
   }
}
