package com.zenvozo.android.util;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceInfo {

    private static final String TAG = "DeviceInfo";

    private DeviceInfo() {
    }

    /**
     * The first non-loopback address of the device's network interfaces.
     *
     * @param useIPv4 true for an IPv4 address, false for an IPv6 one (without zone suffix, upper
     *                case)
     * @return the address text, or an empty string when the device has no such address
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The call returns null when the device has no interfaces at all.
            if (interfaces == null) {
                return "";
            }
            // Collections.list copies the enumeration into a list so it can be looped over.
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String text = address.getHostAddress();
                    if (text == null) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    // The first match in interface order wins. Later interfaces are not looked at.
                    if (useIPv4 && isIPv4) {
                        return text;
                    }
                    if (!useIPv4 && !isIPv4) {
                        // IPv6 text may end in "%zone", so "fe80::1%wlan0" becomes "FE80::1".
                        int zone = text.indexOf('%');
                        return (zone < 0 ? text : text.substring(0, zone)).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (SocketException e) {
            // Failing to read the interfaces is logged, and the result is the same empty string as
            // having no address.
            Log.w(TAG, "Unable to read network interfaces", e);
        }
        return "";
    }
}
