/*
 * Maps a requested file name to a file under a FileUtils directory and returns it as a FileBody
 * response. getNoteById, getNoteImage and getNoteText all look in the share directory, while
 * getThemeByName looks in the temp theme directory. Each public method calls checkFileName first,
 * so a rejected name ends the request with FileNotFoundException before any File is built.
 */
package me.zhouzhuo810.zznote.api.controller;

import com.yanzhenjie.andserver.framework.body.FileBody;
import com.yanzhenjie.andserver.http.ResponseBody;

import java.io.File;
import java.io.FileNotFoundException;

import me.zhouzhuo810.zznote.utils.FileUtils;

/**
 * Serves stored note, image, text and theme files by name, each from its own directory under
 * FileUtils.
 */
public class NoteController {
    public ResponseBody getNoteById(String fileName) throws FileNotFoundException {
        checkFileName(fileName);
        File dir = FileUtils.getShareDir();
        File file = new File(dir.getAbsolutePath() + File.separator + fileName);
        return new FileBody(file);
    }

    public ResponseBody getNoteImage(String fileName) throws FileNotFoundException {
        checkFileName(fileName);
        File file = new File(FileUtils.getShareDir() + File.separator + fileName);
        return new FileBody(file);
    }

    public ResponseBody getNoteText(String fileName) throws FileNotFoundException {
        checkFileName(fileName);
        File file = new File(FileUtils.getShareDir() + File.separator + fileName);
        return new FileBody(file);
    }

    public ResponseBody getThemeByName(String fileName) throws FileNotFoundException {
        checkFileName(fileName);
        File dir = FileUtils.getTempThemeDir();
        File file = new File(dir.getAbsolutePath() + File.separator + fileName);
        return new FileBody(file);
    }

    // Keeps a requested name from reaching outside its directory.
    private static void checkFileName(String fileName) throws FileNotFoundException {
        // Only names that contain a slash or a backslash, or that equal ".." exactly, are
        // rejected; null passes this check, and a name such as "a..b" is allowed.
        if (fileName != null && (fileName.contains("/") || fileName.contains("\\") || fileName.equals(".."))) {
            throw new FileNotFoundException(fileName);
        }
    }
}
