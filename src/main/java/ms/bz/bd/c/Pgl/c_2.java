/*
 * Returns h1_2.a applied to the context from pgla.a().c().
 */
package ms.bz.bd.c.Pgl;

final class c_2 extends pblb.pgla {
   @Override
   public Object b(int code, long value, String text, Object extra) {
      return h1_2.a(pgla.a().c());
   }
}
