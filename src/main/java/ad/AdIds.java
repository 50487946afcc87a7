/*
 * Six public static strings shared by the whole process and changed in place with no locking; the
 * private constructor keeps the class from being created.
 */
package ad;

/**
 * The ad unit ids and app keys of the current launch, set by the splash screen before it
 * requests ads. Empty until then; this build ships no ids of its own.
 */
public final class AdIds {

    public static String splashId = "";
    public static String splashId2 = "";
    public static String bannerId = "";
    public static String csjSplashId = "";
    public static String appKey1 = "";
    public static String appKey2 = "";

    private AdIds() {
    }
}
