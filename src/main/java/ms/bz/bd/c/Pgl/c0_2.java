/*
 * Passes the text argument to n0.a and always returns null.
 */
package ms.bz.bd.c.Pgl;

final class c0_2 extends pblb.pgla {
   @Override
   protected Object b(int code, long value, String text, Object extra) {
      n0.a(text);
      return null;
   }
}
