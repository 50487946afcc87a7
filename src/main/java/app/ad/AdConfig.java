/*
 * Three public static strings that start as null and are shared process-wide; nothing in this
 * class ever assigns them.
 */
package app.ad;

/**
 * GDT ad account ids read by SplashAdManager (appId, posId) and SplashAdManager2 (appId,
 * splashPosId). This build carries no ad account, so they stay null and both managers take their
 * own "no id" path: no SDK start, and requestAd finishes at once.
 */
public final class AdConfig {

    public static String appId;

    public static String posId;

    public static String splashPosId;

    private AdConfig() {
    }
}
