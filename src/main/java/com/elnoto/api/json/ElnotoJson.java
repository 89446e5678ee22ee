/*
 * Empty common base type that lets WebUtils.httpPostForNewApi return its reply under one declared
 * type.
 */
package com.elnoto.api.json;

public class ElnotoJson {
}
