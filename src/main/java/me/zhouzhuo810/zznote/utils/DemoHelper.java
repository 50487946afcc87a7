/*
 * Exposes the interface of a device-id helper whose calls all resolve to the unsupported-device
 * answer. getDeviceIds resets the three capability flags, which the getters then report, and the
 * remaining calls do nothing.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Context;

import com.bun.miitmdid.interfaces.IPermissionCallbackListener;

/**
 * Reads the device ids (OAID, VAID) through the MSA id SDK. That SDK is not available here, so
 * every device answers as the SDK does for an unsupported one: no ids are reported, OAID is not
 * supported and no permission can be asked for it.
 */
public class DemoHelper {

    /**
     * Hears the ids once the SDK has read them.
     */
    public interface DeviceIdListener {
        void onIdsValid(String oaid, String vaid);
    }

    private final DeviceIdListener listener;
    /**
     * All three flags start false and getDeviceIds sets them false again, so the getters report an
     * unsupported device whether or not it was called.
     */
    private boolean isSupported;
    private boolean isLimited;
    private boolean isSupportRequestOAIDPermission;

    public DemoHelper(DeviceIdListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches a newer SDK certificate when the one in use is about to expire; without the SDK
     * there is no certificate to renew.
     */
    public static void downloadNewCemFileIfNeeded(Context context) {
    }

    /**
     * Asks the SDK for the ids; on an unsupported device it marks OAID as unsupported and
     * reports nothing to the listener.
     */
    public void getDeviceIds(Context context) {
        // Each call clears every flag, so a caller checking the getters after it always sees OAID
        // unsupported, unlimited and not requestable.
        isSupported = false;
        isLimited = false;
        isSupportRequestOAIDPermission = false;
    }

    public boolean getIsSupported() {
        return isSupported;
    }

    public boolean getIsLimited() {
        return isLimited;
    }

    /**
     * Stays false, which lets callers skip requestOAIDPermission.
     */
    public boolean getIsSupportRequestOAIDPermission() {
        return isSupportRequestOAIDPermission;
    }

    /**
     * Asks the user to allow OAID; only possible where the SDK supports it, so here nothing is
     * asked and the callback is not called.
     */
    public void requestOAIDPermission(Context context, IPermissionCallbackListener callback) {
    }
}
