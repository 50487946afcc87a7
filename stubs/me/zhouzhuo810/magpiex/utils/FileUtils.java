/* Stand-in for the maker's library magpiex (not served): small file checks. */
package me.zhouzhuo810.magpiex.utils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Makes the directory and any missing parents; true when it exists afterwards.
     */
    public static boolean createDirs(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }
}
