/*
 * Runs a command, logs its exit code and combined output at debug level, and logs any failure
 * instead of throwing.
 */
package com.elnoto.libraries.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class Executor {

    private static final Logger log = Logger.getLogger(Executor.class);

    public static void Exec(String command) {
	try {
	    // Arguments are split on each single space with no quoting, so no argument can contain a
	    // space.
	    Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
	    // Stderr is merged into stdout and read to the end before waitFor, so the call blocks
	    // until the process closes its output.
	    String output = new BufferedReader(new InputStreamReader(process.getInputStream())).lines().collect(Collectors.joining("\n"));
	    log.debug(command + " exited with " + process.waitFor() + ": " + output);
	} catch (Exception e) {
	    log.error("Could not run " + command, e);
	}
    }
}
