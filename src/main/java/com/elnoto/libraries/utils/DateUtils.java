/*
 * Returns a new Date for the current moment on each call.
 */
package com.elnoto.libraries.utils;

import java.util.Date;

public class DateUtils {

    public static Date getDate() {
	return new Date();
    }
}
