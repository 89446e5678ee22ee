/*
 * One systeminfo row describing an agent; the address and MAC are stored as strings and converted
 * in the getters and setters. getURI builds the agent's base HTTP address from the stored IP and
 * the ca.raPort property, and CACommunication uses it for every request.
 */
package com.elnoto.db.systeminfo;

import com.elnoto.libraries.types.MacAddress;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

@DatabaseTable(tableName = "systeminfo")
public class SystemInfoDto {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String ipAddress;

    @DatabaseField
    private String description;

    @DatabaseField
    private String systemName;

    @DatabaseField
    private String macAddress;

    @DatabaseField
    private String v2SerialNumber;

    public InetAddress getIpAddress() {
	try {
	    // A stored literal IP needs no lookup; a hostname is resolved, an unresolvable value
	    // becomes IllegalStateException, and a null field gives the loopback address.
	    return InetAddress.getByName(ipAddress);
	} catch (UnknownHostException e) {
	    throw new IllegalStateException(e);
	}
    }

    public void setIpAddress(InetAddress ipAddress) {
	this.ipAddress = ipAddress.getHostAddress();
    }

    public String getDescription() {
	return description;
    }

    public String getSystemName() {
	return systemName;
    }

    public MacAddress getMacAddress() {
	// Wraps whatever is stored, including null.
	return new MacAddress(macAddress);
    }

    public void setMacAddress(MacAddress macAddress) {
	this.macAddress = macAddress.getMacAddr();
    }

    public String getV2SerialNumber() {
	return v2SerialNumber;
    }

    public void setV2SerialNumber(String v2SerialNumber) {
	this.v2SerialNumber = v2SerialNumber;
    }

    public URI getURI() {
	return getURI(getIpAddress());
    }

    public static URI getURI(InetAddress ipAddress) {
	return URI.create("http://" + ipAddress.getHostAddress() + ":" + Integer.getInteger("ca.raPort", 8080));
    }
}
