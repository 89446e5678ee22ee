/*
 * Gzips text encoded as UTF-8 and returns the compressed bytes as a Base64 string.
 */
package com.elnoto.libraries.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class ZipUtils {

    public static String zipCompress(String text) {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
	    gzip.write(text.getBytes(StandardCharsets.UTF_8));
	} catch (IOException e) {
	    // The stream is closed before encoding so the gzip trailer is written; an I/O failure is
	    // wrapped as UncheckedIOException.
	    throw new UncheckedIOException(e);
	}
	return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
