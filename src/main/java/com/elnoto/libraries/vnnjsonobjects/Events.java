/*
 * JSON record of one event holding a name, number, level and message as strings, all set through
 * the constructor.
 */
package com.elnoto.libraries.vnnjsonobjects;

public class Events {

    public String name;

    public String number;

    public String level;

    public String message;

    public Events(String name, String number, String level, String message) {
	this.name = name;
	this.number = number;
	this.level = level;
	this.message = message;
    }
}
