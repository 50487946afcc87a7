/*
 * Chooses the address the transfer server binds to, from a system property or the device's own
 * IPv4 address, and turns it into an InetAddress or null.
 */
package me.zhouzhuo810.zznote.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import me.zhouzhuo810.magpiex.utils.NetworkUtil;

/**
 * The address the transfer server listens on.
 */
public abstract class IpUtils {

    /**
     * The device's own IPv4 address (the Wi-Fi address in practice), or null when there is none,
     * in which case the server binds to all addresses. The system property zznote.pclink.address,
     * when set, names the address instead (a test binds the server to this machine's 127.0.0.1).
     */
    public static InetAddress getLocalAddress() {
        // The property wins when set; otherwise NetworkUtil supplies the address.
        String ip = System.getProperty("zznote.pclink.address", NetworkUtil.getIpAddress(true));
        // An empty address gives null, meaning bind to every address.
        if (ip.isEmpty()) {
            return null;
        }
        try {
            // A literal address is parsed, not looked up.
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            // An address that cannot be resolved also gives null, with the same bind-to-all
            // result.
            e.printStackTrace();
            return null;
        }
    }
}
