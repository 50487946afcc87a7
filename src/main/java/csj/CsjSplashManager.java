/*
 * Singleton for the splash-ad step of the start screen. requestAd stores the finish callback and
 * runs it before returning, so the caller moves straight on. The lifecycle hooks do nothing, and
 * destroy drops the activity and callback it holds.
 */
package csj;

import android.app.Activity;

import me.zhouzhuo810.zznote.view.act.QiDongActivity;

/**
 * The Pangle (CSJ) splash ad of the start screen. The SDK is never ready in this build, so a
 * request shows no ad and ends at once in the finish callback, and the splash moves on.
 */
public final class CsjSplashManager {

    private static final CsjSplashManager INSTANCE = new CsjSplashManager();

    private Activity activity;
    private Runnable finishCallback;

    private CsjSplashManager() {
    }

    public static CsjSplashManager getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /** Requests the splash ad for config; onFinish runs once the splash is over. */
    public void requestAd(QiDongActivity.AdConfig config, Runnable onFinish) {
        finishCallback = onFinish;
        // The SDK (TTAdSdk) is never ready here, so no ad loads: skip it.
        finish();
    }

    // No ad is ever shown, so focus and lifecycle changes have nothing to act on.

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onResume(boolean resumed) {
    }

    public void onPause() {
    }

    public void destroy() {
        // Releases the activity that the static instance holds, so the activity can be collected.
        activity = null;
        finishCallback = null;
    }

    private void finish() {
        // The field is cleared before the callback runs, so a callback that re-enters requestAd or
        // finish cannot run itself twice.
        Runnable callback = finishCallback;
        finishCallback = null;
        if (callback != null) {
            callback.run();
        }
    }
}
