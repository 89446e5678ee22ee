/*
 * Test mode is on only when the ca.testSystem system property equals true, ignoring case.
 */
package com.elnoto.libraries.config;

public class BasicConfig {

    public static boolean isTestSystem() {
	return Boolean.getBoolean("ca.testSystem");
    }
}
