/*
 * Stand-in for JNA's Windows registry calls (jna-platform needs Windows). The registry is a
 * plain text file, path from the system property ca.registryFile (default registry.txt), one
 * line a value: ROOT\key\name=data; a multi-string value is several lines of the same name.
 * As on Windows, reading a value that is not there, or writing under a key that is not
 * there, throws.
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Advapi32Util {

    public static String[] registryGetStringArray(String root, String key, String name) {
	return get(root + "\\" + key, name).toArray(new String[0]);
    }

    public static void registrySetStringArray(String root, String key, String name, String[] data) {
	set(root + "\\" + key, name, Arrays.asList(data));
    }

    public static int registryGetIntValue(String root, String key, String name) {
	return Integer.parseInt(get(root + "\\" + key, name).get(0));
    }

    public static void registrySetIntValue(String root, String key, String name, int value) {
	set(root + "\\" + key, name, Collections.singletonList(Integer.toString(value)));
    }

    private static List<String> get(String key, String name) {
	List<String> data = read().get(key + "\\" + name);
	if (data == null) {
	    // Here and for a missing key this throws IllegalStateException; JNA throws Win32Exception.
	    throw new IllegalStateException("No registry value " + key + "\\" + name);
	}
	return data;
    }

    private static synchronized void set(String key, String name, List<String> data) {
	Map<String, List<String>> values = read();
	// A key exists here only while it holds a value; Windows keeps empty keys.
	if (values.keySet().stream().noneMatch(valueName -> valueName.startsWith(key + "\\"))) {
	    throw new IllegalStateException("No registry key " + key);
	}
	values.put(key + "\\" + name, data);
	List<String> lines = new ArrayList<>();
	values.forEach((valueName, valueData) -> valueData.forEach(line -> lines.add(valueName + "=" + line)));
	try {
	    Files.write(file(), lines, StandardCharsets.UTF_8);
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
    }

    private static Map<String, List<String>> read() {
	Map<String, List<String>> values = new LinkedHashMap<>();
	try {
	    for (String line : Files.readAllLines(file(), StandardCharsets.UTF_8)) {
		int split = line.indexOf('=');
		if (split > 0) {
		    values.computeIfAbsent(line.substring(0, split), valueName -> new ArrayList<>()).add(line.substring(split + 1));
		}
	    }
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
	return values;
    }

    private static Path file() {
	return Paths.get(System.getProperty("ca.registryFile", "registry.txt"));
    }
}
