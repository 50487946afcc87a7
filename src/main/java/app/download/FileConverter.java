/*
 * Writes an OkHttp response body to a file and returns it, posting download progress to the UI
 * thread when a listener is set. convert fills in a missing directory or file name, rejects names
 * that resolve outside the directory, deletes any existing file, then copies the stream in 8 KB
 * chunks. The filled-in values are stored in the fields, so a reused instance keeps the first
 * directory and name it resolved.
 */
package app.download;

import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.model.Progress;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.utils.HttpUtils;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
  * 将返回值保存为文件
  */
public class FileConverter implements ResponseConverter {

    /**
     * Appended to the external storage root when no directory is given, so the path ends in
     * /download/.
     */
    public static final String DOWNLOAD_DIR = File.separator + "download" + File.separator;

    private Callback<File> listener;
    private String directory;
    private String fileName;

    public FileConverter(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    /**
     * Posts to the UI thread; convert schedules it only when listener is non-null.
     */
    private void notifyProgress(final Progress progress) {
        HttpUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.downloadProgress(progress);
            }
        });
    }

    @Override
    public File convert(Response response) throws IOException {
        String url = response.request().url().toString();
        if (TextUtils.isEmpty(directory)) directory = Environment.getExternalStorageDirectory() + DOWNLOAD_DIR;
        if (TextUtils.isEmpty(fileName)) fileName = HttpUtils.getNetFileName(response, url);

        File dir = new File(directory);
        IOUtils.createFolder(dir);
        File file = new File(dir, fileName);
        // Rejects names such as ../x that would place the file outside dir.
        if (!isInsideDirectory(dir, file)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // Any old file of that name is removed before writing.
        IOUtils.deleteFile(file);

        InputStream is = null;
        FileOutputStream os = null;
        byte[] buf = new byte[8192];
        try {
            ResponseBody body = response.body();
            // With no body, the folder already exists and the old file is already deleted, but
            // null is returned.
            if (body == null) return null;
            is = body.byteStream();

            Progress progress = new Progress();
            // contentLength is -1 when the length is unknown.
            progress.totalSize = body.contentLength();
            progress.fileName = fileName;
            progress.filePath = file.getAbsolutePath();
            progress.status = Progress.LOADING;
            progress.url = url;
            progress.tag = url;

            int len;
            os = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                if (listener != null) Progress.changeProgress(progress, len, new Progress.Action() {
                    @Override
                    public void call(Progress progress) {
                        notifyProgress(progress);
                    }
                });
            }
            os.flush();
            return file;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    public void setListener(Callback<File> listener) {
        this.listener = listener;
    }

    /**
     * Walks up from the file's canonical parent until it meets the canonical dir. For dir
     * /sdcard/download, a/b.txt passes through /sdcard/download/a, while ../x starts at /sdcard
     * and reaches the root with no match.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        File base = dir.getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        while (parent != null) {
            if (parent.equals(base)) return true;
            parent = parent.getParentFile();
        }
        return false;
    }
}
