/* Stand-in for Baidu OCR SDK (service not available here): the result callback; only onError is ever called. */
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
