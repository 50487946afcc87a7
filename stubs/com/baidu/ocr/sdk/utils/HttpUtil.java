/* Stand-in for Baidu OCR SDK (service not available here): the SDK's HTTP client holder. There is no network code here,
   so init has nothing to set up. */
package com.baidu.ocr.sdk.utils;

public class HttpUtil {
    private static final HttpUtil INSTANCE = new HttpUtil();

    private HttpUtil() {
    }

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    public void init() {
    }
}
