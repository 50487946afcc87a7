/* Small replacement for OkGo (com.lzy.okgo, not served): what a request reports to. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * OkGo's Callback also has onCacheSuccess, onFinish and uploadProgress.
 */
public interface Callback<T> {

    void onStart(Request<T, ? extends Request> request);

    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void downloadProgress(Progress progress);

    /** Runs on OkHttp's thread and turns the HTTP response into the result. */
    T convertResponse(okhttp3.Response response) throws Throwable;
}
