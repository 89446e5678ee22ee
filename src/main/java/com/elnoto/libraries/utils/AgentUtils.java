/*
 * Finds the most recently modified file in the log directory whose name contains the given text
 * and returns its last maxChars characters, or null when there is no match or the file can't be
 * read.
 */
package com.elnoto.libraries.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class AgentUtils {

    private static final Logger log = Logger.getLogger(AgentUtils.class);

    public static String getTruncatedLogFile(boolean ca, String name, int maxChars) {
	// The directory defaults to logs under the working directory; listFiles returns null when the
	// directory is missing, which is treated as empty.
	File[] files = new File(System.getProperty("ca.logDir", "logs")).listFiles();
	File newest = null;
	for (File file : files == null ? new File[0] : files) {
	    // On equal modification times, the first file listed wins.
	    if (file.getName().contains(name) && (newest == null || file.lastModified() > newest.lastModified())) {
		newest = file;
	    }
	}
	if (newest == null) {
	    return null;
	}
	try {
	    String text = new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8);
	    // For example, 5000 characters with maxChars 1000 returns characters 4000 onward; shorter
	    // text is returned whole after the file has been read fully into memory.
	    return text.substring(Math.max(0, text.length() - maxChars));
	} catch (IOException e) {
	    log.error("", e);
	    return null;
	}
    }
}
