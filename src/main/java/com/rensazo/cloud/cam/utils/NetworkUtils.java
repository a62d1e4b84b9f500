/*
 * Finds the device's own IPv4 address. It first checks that Android reports a connected active
 * network, then walks the network interfaces that are up and not loopback, and returns the first
 * IPv4 address it meets. Interface order comes from NetworkInterface, so with several interfaces
 * up, the one returned is not chosen by network type.
 */
package com.rensazo.cloud.cam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /**
     * The IPv4 address of the interface that is up and not loopback, or null when no network is
     * connected or no such address exists.
     */
    public static String getActiveIp(Context context) throws SocketException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return null;
        }
        // getNetworkInterfaces may throw SocketException, which passes to the caller.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // IPv6 addresses are skipped, so an interface with only IPv6 addresses yields
                // nothing and the next interface is tried.
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }
}
