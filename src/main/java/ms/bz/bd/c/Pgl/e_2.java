/*
 * Returns d() on the object that o0_2.b gives for the context from pgla.a().c().
 */
package ms.bz.bd.c.Pgl;

final class e_2 extends pblb.pgla {
   @Override
   public Object b(int code, long value, String text, Object extra) {
      return o0_2.b(pgla.a().c()).d();
   }
}
