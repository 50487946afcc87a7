/* Stand-in for Baidu OCR SDK (service not available here): getting the access token always fails, reported to the
   listener's onError on the main thread, so OCR stays not ready. */
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

public class OCR {
    /** Code of the error answered when the service can't be reached. */
    private static final int ERROR_SERVICE_NOT_AVAILABLE = -1;

    private static OCR instance;

    private OCR() {
    }

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(new OCRError(ERROR_SERVICE_NOT_AVAILABLE, "The Baidu OCR service is not available here")));
        }
    }

    public void release() {
        synchronized (OCR.class) {
            instance = null;
        }
    }
}
