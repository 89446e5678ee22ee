/*
 * Measures reachability with InetAddress.isReachable and returns the elapsed milliseconds, or null
 * on timeout or I/O error.
 */
package com.elnoto.utils;

import java.io.IOException;
import java.net.InetAddress;

public class NetworkUtils {

    public static Integer ping(InetAddress address, int timeoutSeconds) {
	long start = System.currentTimeMillis();
	try {
	    // For example, timeoutSeconds 3 waits up to 3000 ms, and a reply after 42 ms returns 42.
	    if (address.isReachable(timeoutSeconds * 1000)) {
		return (int) (System.currentTimeMillis() - start);
	    }
	} catch (IOException e) {
	}
	return null;
    }

    public static Boolean isPingable(InetAddress address) {
	// Uses a fixed 3-second timeout.
	return ping(address, 3) != null;
    }
}
