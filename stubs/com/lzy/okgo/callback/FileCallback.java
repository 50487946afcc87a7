/* Small replacement for OkGo (com.lzy.okgo, not served): saves the response body to
 * destFileDir/destFileName (replacing any file there), reporting progress on the main thread. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.HttpUtils;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public abstract class FileCallback extends AbsCallback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        String url = response.request().url().toString();
        String fileName = destFileName != null && !destFileName.isEmpty()
                ? destFileName : HttpUtils.getNetFileName(response, url);
        // A null destFileDir makes new File throw a NullPointerException here, where OkGo's file
        // download falls back to its default download folder.
        File dir = new File(destFileDir);
        IOUtils.createFolder(dir);
        File file = new File(dir, fileName);
        IOUtils.deleteFile(file);

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Empty response body");
        }
        Progress progress = new Progress();
        progress.totalSize = body.contentLength();
        progress.fileName = fileName;
        progress.filePath = file.getAbsolutePath();
        progress.status = Progress.LOADING;
        progress.url = url;
        progress.tag = url;

        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = body.byteStream();
            os = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                Progress.changeProgress(progress, len, p ->
                        HttpUtils.runOnUiThread(() -> downloadProgress(p)));
            }
            os.flush();
            return file;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }
}
