/* Small replacement for OkGo (com.lzy.okgo, not served): a request built and run on OkHttp; the
 * callback methods run on the main thread, convertResponse on OkHttp's thread. */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.HttpUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;
    protected final Map<String, String> headers = new LinkedHashMap<>();

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    protected abstract okhttp3.Request.Builder generateRequest();

    public void execute(final Callback<T> callback) {
        okhttp3.Request.Builder builder = generateRequest().tag(tag);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // onStart runs at once on the calling thread here, where OkGo posts it to the main thread.
        callback.onStart(this);
        OkGo.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final Response<T> error = Response.error(call, null, e);
                HttpUtils.runOnUiThread(() -> callback.onError(error));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response rawResponse) {
                try {
                    // Every non-2xx code goes to onError here; OkGo errors only on 404 and codes
                    // of 500 or above, and hands other codes to convertResponse.
                    if (!rawResponse.isSuccessful()) {
                        final Response<T> error = Response.error(call, rawResponse,
                                new IOException("HTTP " + rawResponse.code() + " " + rawResponse.message()));
                        HttpUtils.runOnUiThread(() -> callback.onError(error));
                        return;
                    }
                    T body = callback.convertResponse(rawResponse);
                    final Response<T> success = Response.success(body, call, rawResponse);
                    HttpUtils.runOnUiThread(() -> callback.onSuccess(success));
                } catch (Throwable t) {
                    final Response<T> error = Response.error(call, rawResponse, t);
                    HttpUtils.runOnUiThread(() -> callback.onError(error));
                } finally {
                    rawResponse.close();
                }
            }
        });
    }
}
