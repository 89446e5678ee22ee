/*
 * Deletes WAR files for older collector versions from the webapps directory under catalina.base.
 * It parses the number from names of the form CollectorAgent##N.war and compares it with the
 * version in the bundled ca-version.txt resource.
 */
package com.elnoto.libraries.utils;

import java.io.File;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class SharedUpdateUtils {

    private static final String CA_WAR_PREFIX = "CollectorAgent##";

    @Inject
    private Logger log;

    public void undeployAllOldVersions() {
	// Expects catalina.base to name an existing directory that has a webapps folder.
	for (File war : new File(System.getProperty("catalina.base") + "/webapps").listFiles()) {
	    String name = war.getName();
	    if (name.startsWith(CA_WAR_PREFIX) && name.endsWith(".war")
		    && Integer.parseInt(name.substring(CA_WAR_PREFIX.length(), name.length() - 4)) < readCAVersionNumber()) {
		log.info("Undeploying old CA version " + name);
		FileSystemUtils.DeleteFile(war.getPath());
	    }
	}
    }

    public static int readCAVersionNumber() {
	// Reads the first integer in the resource; a missing resource makes the Scanner constructor
	// throw NullPointerException.
	try (Scanner scanner = new Scanner(SharedUpdateUtils.class.getResourceAsStream("/ca-version.txt"))) {
	    return scanner.nextInt();
	}
    }
}
