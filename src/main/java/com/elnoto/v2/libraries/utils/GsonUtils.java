/*
 * Builds one shared Gson instance that writes any InetAddress, subclasses included, as its textual
 * address and reads it back; wrapping the adapter in nullSafe maps null to JSON null both ways.
 */
package com.elnoto.v2.libraries.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.InetAddress;

public class GsonUtils {

    private static final Gson BASIC_GSON = new GsonBuilder()
	    .registerTypeHierarchyAdapter(InetAddress.class, new TypeAdapter<InetAddress>() {
		@Override
		public void write(JsonWriter out, InetAddress address) throws IOException {
		    out.value(address.getHostAddress());
		}

		@Override
		public InetAddress read(JsonReader in) throws IOException {
		    return InetAddress.getByName(in.nextString());
		}
	    }.nullSafe())
	    .create();

    public static Gson getBasicGson() {
	return BASIC_GSON;
    }
}
