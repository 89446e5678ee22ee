/*
 * JSON shape pairing a company name with one Site; CAUtils fills it for the keep-alive message.
 */
package com.elnoto.libraries.vnnjsonobjects;

public class CompanyName {

    public String name;

    public Site site;
}
