/*
 * Serializable holder for one host found on the network: its IP address, a description and a
 * system name, each with a plain getter and setter and no checks.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import java.io.Serializable;
import java.net.InetAddress;

public class NmapItem implements Serializable {

    /**
     * A fixed serialVersionUID stops Java from computing one from the class shape, so compatible
     * field changes don't break reading stored objects.
     */
    private static final long serialVersionUID = 1L;

    private InetAddress ipAddress;

    private String description;

    private String systemName;

    public InetAddress getIpAddress() {
	return ipAddress;
    }

    public void setIpAddress(InetAddress ipAddress) {
	this.ipAddress = ipAddress;
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public String getSystemName() {
	return systemName;
    }

    public void setSystemName(String systemName) {
	this.systemName = systemName;
    }
}
