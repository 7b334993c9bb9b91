/*
 * Walks the JVM's NetworkInterface list and returns true at the first interface that is up and not
 * loopback. A SocketException or a null list counts as no network. Reachability and internet
 * access are not checked.
 */
package com.veldafen.penkolan.insurance;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Answers without a Context: the network is usable when an interface other than loopback is up.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException ignore) {
        }
        return false;
    }
}
