/* Stand-in for Pangle (CSJ) ads SDK (service not available here): the SDK is never started, so it
   is never ready and the splash takes the other ad paths, which end without an ad. */
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    private TTAdSdk() {
    }

    public static boolean isSdkReady() {
        return false;
    }
}
