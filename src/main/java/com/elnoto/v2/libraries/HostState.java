/*
 * Snapshot of one host state, with id, name, scope, value, units, description and time all set in
 * the constructor; Site collects these in sphereStates for its JSON report.
 */
package com.elnoto.v2.libraries;

import java.util.Date;

public class HostState {

    private String id;

    private String name;

    private String scope;

    private String value;

    private String units;

    private String description;

    private Date date;

    public HostState(String id, String name, String scope, String value, String units, String description, Date date) {
	this.id = id;
	this.name = name;
	this.scope = scope;
	this.value = value;
	this.units = units;
	this.description = description;
	this.date = date;
    }
}
