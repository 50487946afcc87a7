/*
 * Wraps one static LruCache shared by the process; get and put tolerate null keys, and nothing
 * here removes entries, so bitmaps leave only by eviction.
 */
package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by key (such as a file path), kept up to an eighth of the heap; the least
 * recently used go first.
 */
public final class BitmapCache {

    /**
     * sizeOf counts bytes, so maxMemory / 8 is a byte budget, for example 32 MB of a 256 MB heap
     * limit; the min keeps the int cast from overflowing.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private BitmapCache() {
    }

    public static Bitmap get(String key) {
        return key == null ? null : CACHE.get(key);
    }

    /**
     * Keeps the bitmap under the key; a missing key or bitmap keeps nothing.
     */
    public static void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            CACHE.put(key, bitmap);
        }
    }
}
