/* Small replacement for Tiny (com.zxy.tiny, not served): the folder compressed files go to. */
package com.zxy.tiny.core;

import android.app.Application;

import com.zxy.tiny.Tiny;

import java.io.File;

public final class FileKit {

    private FileKit() {
    }

    /**
     * "tiny" under the app's external files folder, or under its internal files folder when
     * there is no external storage; created when missing.
     */
    public static File getDefaultFileCompressDirectory() {
        Application app = Tiny.getInstance().getApplication();
        File base = app.getExternalFilesDir(null);
        if (base == null) {
            base = app.getFilesDir();
        }
        File dir = new File(base, "tiny");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
