/*
 * Reports whether any non-loopback network interface is up, using only java.net. It checks
 * interface state, not whether any host can be reached.
 */
package com.GalnoRia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {

	private NetworkUtil() {
	}

	/** TRUE when a network interface other than loopback is up. */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when there are no interfaces, which counts as
			// no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface n = interfaces.nextElement();
				if (n.isUp() && !n.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read: no network
		}
		return false;
	}
}
