/*
 * Deep-copies an object by serializing it to bytes and reading it back, so the whole object graph
 * must be Serializable; any failure becomes IllegalStateException.
 */
package com.elnoto.libraries.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GeneralUtils {

    public static Object getDeepClone(Object object) {
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
		out.writeObject(object);
	    }
	    // The output stream was closed above, so all bytes are flushed before they are read back.
	    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
		return in.readObject();
	    }
	} catch (Exception e) {
	    throw new IllegalStateException(e);
	}
    }
}
