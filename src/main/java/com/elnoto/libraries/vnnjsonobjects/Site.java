/*
 * JSON shape of one site report with public fields. Only sphereStates starts as an empty list, so
 * the two add methods work at once. Every other collection stays null until a caller assigns it.
 */
package com.elnoto.libraries.vnnjsonobjects;

import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Site {

    public String name;

    public List<HostState> sphereStates = new ArrayList<>();

    public List<Events> events;

    @SuppressWarnings("rawtypes")
    public Collection editRAConfiguration;

    public List<String> CaIpAddresses;

    public String caVersion;

    public List<String> raVersions;

    public List<RecordingAgentV2> recordingAgentsV2Dot1;

    public String caLog;

    public void addSphereStates(HostState hostState) {
	sphereStates.add(hostState);
    }

    /**
     * Throws NullPointerException when given a null list.
     */
    public void addAllSphereStates(List<HostState> hostStates) {
	sphereStates.addAll(hostStates);
    }
}
