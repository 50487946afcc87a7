/*
 * Returns h1_2.c applied to the context from pgla.a().c().
 */
package ms.bz.bd.c.Pgl;

final class d extends pblb.pgla {
   @Override
   public Object b(int code, long value, String text, Object extra) {
      return h1_2.c(pgla.a().c());
   }
}
