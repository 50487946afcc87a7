/*
 * Readies the app's FileProvider for a test: it empties FileProvider's static root cache, then
 * creates the provider from its manifest entry, so later lookups read this test's folders.
 */
package me.zhouzhuo810.zznote;

import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Host workaround for tests that share or copy a file through the app's FileProvider
 * (me.zhouzhuo810.zznote.fileprovider): Robolectric creates no manifest provider before use, and
 * FileProvider keeps its folder roots in a static cache, which would still point at an earlier
 * test's temporary folders. This empties that cache and creates the provider from the manifest.
 */
public final class FileProviderHost {

    private FileProviderHost() {
    }

    public static void install() throws Exception {
        // The cache is a private static field, so it is reached by reflection; the field name must
        // match the FileProvider in use.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // GET_META_DATA is needed so the ProviderInfo carries the meta-data that FileProvider
        // reads its path roots from.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("me.zhouzhuo810.zznote.fileprovider", PackageManager.GET_META_DATA));
    }
}
