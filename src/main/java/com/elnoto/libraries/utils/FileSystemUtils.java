/*
 * File helpers: deletion returns false instead of throwing when nothing is removed, and writing
 * replaces any existing content as UTF-8 text and only logs errors.
 */
package com.elnoto.libraries.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class FileSystemUtils {

    private static final Logger log = Logger.getLogger(FileSystemUtils.class);

    public static boolean DeleteFile(String path) {
	return new File(path).delete();
    }

    public static void WriteTextFile(String path, String text) {
	try (PrintWriter writer = new PrintWriter(path, "UTF-8")) {
	    writer.print(text);
	} catch (IOException e) {
	    log.error("", e);
	}
    }
}
