/*
 * A holder of one static init method whose body is empty, so calling it with any context, any
 * number of times, changes nothing.
 */
package ad;

import android.content.Context;

/**
 * Starts the Pangle (CSJ) ads SDK. Ads are off in this build: the SDK stand-in
 * (com.bytedance.sdk.openadsdk.TTAdSdk) has nothing to start and stays not ready, so the splash
 * screen takes its other paths.
 */
public final class CsjSdk {

    private CsjSdk() {
    }

    public static void init(Context context) {
        // Nothing to start: TTAdSdk.isSdkReady() stays false.
    }
}
