/*
 * Copies the last lines of the agent's stdout log into the site's caLog field, leaving caLog
 * unchanged when no log is returned.
 */
package com.elnoto.v2.libraries.utils;

import com.elnoto.libraries.utils.AgentUtils;
import com.elnoto.libraries.vnnjsonobjects.Site;

import java.util.Arrays;

public class LoggingUtils {

    private static final int DEFAULT_LOG_LINES = 100;

    public static void addRACALogging(Site site, Integer lines) {
	String log = AgentUtils.getTruncatedLogFile(true, "stdout", Integer.MAX_VALUE);
	if (log != null) {
	    String[] logLines = log.split("\n");
	    int count = lines == null ? DEFAULT_LOG_LINES : lines;
	    site.caLog = String.join("\n", Arrays.copyOfRange(logLines, Math.max(0, logLines.length - count), logLines.length));
	}
    }
}
