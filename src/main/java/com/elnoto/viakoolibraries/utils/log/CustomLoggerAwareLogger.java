/*
 * Returns the log4j Logger for a class by delegating to Logger.getLogger.
 */
package com.elnoto.viakoolibraries.utils.log;

import org.apache.log4j.Logger;

public class CustomLoggerAwareLogger {

    @SuppressWarnings("rawtypes")
    public static Logger getLogger(Class type) {
	return Logger.getLogger(type);
    }
}
