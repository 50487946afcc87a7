/* Small replacement for OkGo (com.lzy.okgo, not served): progress of a download. */
package com.lzy.okgo.model;

import android.os.SystemClock;

public class Progress {

    public static final int LOADING = 2;

    /** Shortest time between two progress reports, in milliseconds. */
    private static final long REFRESH_TIME = 300;

    public String tag;
    public String url;
    public String filePath;
    public String fileName;
    public float fraction;
    public long totalSize;
    public long currentSize;
    public int status;

    private long lastRefreshTime;

    public interface Action {
        void call(Progress progress);
    }

    /**
     * Adds writeSize bytes and calls the action when REFRESH_TIME has passed since the last call
     * or the whole size has arrived.
     */
    public static Progress changeProgress(Progress progress, long writeSize, Action action) {
        progress.currentSize += writeSize;
        progress.fraction = progress.totalSize > 0 ? progress.currentSize * 1.0f / progress.totalSize : 0;
        long now = SystemClock.elapsedRealtime();
        if (now - progress.lastRefreshTime >= REFRESH_TIME || progress.currentSize == progress.totalSize) {
            progress.lastRefreshTime = now;
            action.call(progress);
        }
        return progress;
    }
}
