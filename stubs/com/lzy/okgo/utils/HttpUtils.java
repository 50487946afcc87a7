/* Small replacement for OkGo (com.lzy.okgo, not served): main-thread posting and download file
 * names. */
package com.lzy.okgo.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;

public class HttpUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        MAIN.post(runnable);
    }

    /**
     * The name from the Content-Disposition header, else the last part of the url (without its
     * query), else a random name.
     */
    public static String getNetFileName(okhttp3.Response response, String url) {
        String name = null;
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            int index = disposition.indexOf("filename=");
            if (index != -1) {
                name = disposition.substring(index + "filename=".length()).replace("\"", "").trim();
            }
        }
        if (TextUtils.isEmpty(name) && url != null) {
            String path = url;
            int query = path.indexOf('?');
            if (query != -1) {
                path = path.substring(0, query);
            }
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        if (TextUtils.isEmpty(name)) {
            // OkGo names this fallback with the current time instead of a UUID.
            return "unknownfile_" + UUID.randomUUID();
        }
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return name;
        }
    }
}
