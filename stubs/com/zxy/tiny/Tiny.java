/* Small replacement for Tiny (com.zxy.tiny, not served): compresses an image file into a JPEG
 * file with Bitmap.compress, off the main thread, and reports on the main thread. */
package com.zxy.tiny;

import android.app.Application;

import com.zxy.tiny.core.TypeDispatcher;

import java.io.File;

public class Tiny {

    private static final Tiny INSTANCE = new Tiny();

    private Application application;

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public TypeDispatcher source(File file) {
        return new TypeDispatcher(file);
    }

    public TypeDispatcher source(String path) {
        return new TypeDispatcher(path == null ? null : new File(path));
    }

    /**
     * quality: JPEG quality (0-100); isKeepSampling: keep the pixel size instead of scaling down
     * to the screen; size: largest output in KB (0 for no limit), reached by lowering quality.
     */
    public static class FileCompressOptions {
        public int quality = 76;
        public boolean isKeepSampling = false;
        public float size = 0;
    }
}
