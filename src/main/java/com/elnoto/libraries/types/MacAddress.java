/*
 * Wrapper around a MAC address string that keeps it exactly as given, null included.
 */
package com.elnoto.libraries.types;

public class MacAddress {

    private final String macAddr;

    public MacAddress(String macAddr) {
	this.macAddr = macAddr;
    }

    public String getMacAddr() {
	return macAddr;
    }
}
