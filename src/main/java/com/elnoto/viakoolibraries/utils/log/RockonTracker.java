/*
 * Holds process-wide lists of events and host states in synchronized Vectors; the getters return
 * ArrayList copies, so callers can iterate or change them without touching the shared lists.
 */
package com.elnoto.viakoolibraries.utils.log;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.HostState;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RockonTracker {

    private static final List<Events> events = new Vector<>();

    private static final List<HostState> infoStates = new Vector<>();

    public static List<Events> getEvents() {
	return new ArrayList<>(events);
    }

    public static List<HostState> getInfoStates() {
	return new ArrayList<>(infoStates);
    }
}
