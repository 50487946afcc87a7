/*
 * Swaps the Canvas in ShareImageUtils' static sharedCanvas field for one made in the calling test,
 * so picture captures draw on a live native object. install must run inside each such test, before
 * its capture.
 */
package me.zhouzhuo810.zznote.utils;

import android.graphics.Canvas;

import java.lang.reflect.Field;

/**
 * Host workaround for tests that capture a view into a picture (table and mind-map previews):
 * ShareImageUtils draws through one app-lifetime static Canvas, but Robolectric's legacy graphics
 * drop their native objects after every test, so a Canvas made in an earlier test of the same run
 * is dead ("Could not find object with nativeId"). This gives the class a Canvas of the current
 * test, as a new process would.
 */
public final class FreshShareCanvas {

    private FreshShareCanvas() {
    }

    /**
     * Throws if ShareImageUtils has no field of that name, because getDeclaredField fails on an
     * unknown name.
     */
    public static void install() throws Exception {
        Field field = ShareImageUtils.class.getDeclaredField("sharedCanvas");
        // a static final field: written through sun.misc.Unsafe, reached by reflection
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        // staticFieldBase and staticFieldOffset locate the field's storage, and putObject writes
        // the new Canvas there despite the final modifier.
        Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
        long offset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
        unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, new Canvas());
    }
}
