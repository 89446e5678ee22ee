/*
 * Mutable holder for one recording agent's status: its version, serial, identifier, description
 * and system name, its network address, four Boolean status flags, a list of events and a map of
 * debug values. Callers fill it through the setters and the two add methods; only raVersion has a
 * getter.
 */
package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.libraries.vnnjsonobjects.Events;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordingAgentV2 {

    private String raVersion;

    private String serialNumber;

    private String identifier;

    private String raDescription;

    private String raSystemName;

    private InetAddress ipAddr;

    /**
     * The flags are Boolean wrappers, so a flag never set stays null, which is different from
     * false.
     */
    private Boolean online;

    private Boolean pingable;

    private Boolean reachable;

    private Boolean dataCollected;

    /**
     * Starts empty, so addEvents never meets a null list; events are kept in call order and
     * duplicates are kept too.
     */
    private List<Events> events = new ArrayList<>();

    private Map<String, Object> debug = new HashMap<>();

    public String getRaVersion() {
	return raVersion;
    }

    public void setSerialNumber(String serialNumber) {
	this.serialNumber = serialNumber;
    }

    public void setIdentifier(String identifier) {
	this.identifier = identifier;
    }

    public void setRaDescription(String raDescription) {
	this.raDescription = raDescription;
    }

    public void setRaSystemName(String raSystemName) {
	this.raSystemName = raSystemName;
    }

    public void setIpAddr(InetAddress ipAddr) {
	this.ipAddr = ipAddr;
    }

    public void setOnline(Boolean online) {
	this.online = online;
    }

    public void setPingable(Boolean pingable) {
	this.pingable = pingable;
    }

    public void setReachable(Boolean reachable) {
	this.reachable = reachable;
    }

    public void setDataCollected(Boolean dataCollected) {
	this.dataCollected = dataCollected;
    }

    public void addEvents(Events event) {
	events.add(event);
    }

    /**
     * Merges into the existing map, so a key already present is overwritten by the later value;
     * passing a null map makes HashMap.putAll throw NullPointerException.
     */
    public void addMapToDebug(Map<String, Object> debugStrings) {
	debug.putAll(debugStrings);
    }
}
