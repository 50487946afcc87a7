/*
 * Computes directory path strings once, when the class is first initialized, from the application
 * instance and FileUtils, and exposes them as constants.
 */
package me.zhouzhuo810.zznote.common.cons;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.FileUtils;

public abstract class ZzConst {

    /**
     * Ends with a separator, so callers can append a file name directly.
     */
    public static final String rootDirPath = FileUtils.getAppLogDir().getAbsolutePath() + File.separator;
    /**
     * Falls back to the internal cache directory whenever the external one is null, so the value
     * is never built from a missing directory; MyApplication.getINSTANCE() must already be
     * non-null when this class is first touched.
     */
    public static final String cacheDirPath = MyApplication.getINSTANCE().getExternalCacheDir() == null
            ? MyApplication.getINSTANCE().getCacheDir().getAbsolutePath()
            : MyApplication.getINSTANCE().getExternalCacheDir().getAbsolutePath();
    /**
     * Only builds the path string under the cache directory; no directory is created here.
     */
    public static final String apkDirPath = cacheDirPath + File.separator + "Apk";

    /**
     * SOURCE retention means this annotation is dropped at compile time and never seen at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Unit {
    }

}
