/* Stand-in for Tencent GDT ads SDK (service not available here): the error handed to the no-ad callbacks. */
package com.qq.e.comm.util;

/**
 * Lacks the SDK's getErrorCode and getErrorMsg.
 */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
