/*
 * Checks whether the current connection runs over Wi-Fi, via the system connectivity service.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Network state checks for the backup upload.
 */
public abstract class NetworkHelper {

    /**
     * True when the active network goes over Wi-Fi.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        // No active network, meaning offline, leaves capabilities null.
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        // Mobile data, no network or an unavailable service all give false; only a network with a
        // Wi-Fi transport gives true.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
