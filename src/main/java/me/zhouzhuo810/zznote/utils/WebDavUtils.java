/*
 * Downloads a file from a WebDAV server with OkGo using stored Basic credentials, and builds
 * server URLs from the configured base address. Progress, success and failure are forwarded to an
 * AliyunCloudUtils.FileDownloadCallback.
 */
package me.zhouzhuo810.zznote.utils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Credentials;

public abstract class WebDavUtils {

    public static void downloadFile(String ossFileUrl, String saveRootDir, String saveFileName, AliyunCloudUtils.FileDownloadCallback callback) {
        OkGo.getInstance().cancelTag(ossFileUrl);
        FileUtils.ensureDir(saveRootDir);
        String filePath = saveRootDir + File.separator + saveFileName;
        // The directory and an empty target file exist before FileCallback writes to
        // saveRootDir/saveFileName.
        FileUtils.createFileIfMissing(new File(filePath));
        String username = PreferenceUtils.getString2("sp_key_of_webdav_username");
        String pwd = PreferenceUtils.getString2("sp_key_of_webdav_pwd");
        // Credentials are read from preferences on every call and sent as a Basic Authorization
        // header.
        GetRequest getRequest = (GetRequest) OkGo.get(ossFileUrl).headers("Authorization", Credentials.basic(username, pwd));

        getRequest.tag(ApkDownloadUtils.class.getSimpleName())
                .execute(new FileCallback(saveRootDir, saveFileName) {

            @Override
            public void onError(Response<File> downloadResponse) {
                super.onError(downloadResponse);
                if (callback != null) {
                    // A null response is reported to the callback as a null message.
                    callback.onFailure(downloadResponse == null ? null : downloadResponse.message());
                }
            }

            @Override
            public void onSuccess(Response<File> downloadResponse) {
                if (callback != null) {
                    // Reports the path built above rather than the File in the response; both name
                    // saveRootDir/saveFileName.
                    callback.onSuccess(filePath);
                }
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onStart(Request request) {
                super.onStart(request);
            }
        });
    }

    public static String buildWebDavUrl(String path) {
        String webDAVUrl = PreferenceUtils.getString2("sp_key_of_webdav_url");
        try {
            URL url = new URL(webDAVUrl);

            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();
            return protocol + "://" + host + (port > 0 && port != 80 && port != 443 ? ":" + port : "") + path;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
