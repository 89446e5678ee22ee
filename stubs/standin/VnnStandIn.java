/*
 * Stand-in for VNN, the cloud server: takes the CA's uploads on 127.0.0.1, unzips the
 * compressed ones, keeps each JSON as a file upload-N.json in a folder and answers as VNN does.
 * Usage: java standin.VnnStandIn PORT FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class VnnStandIn {

    public static void main(String[] args) throws IOException {
	start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File folder) throws IOException {
	folder.mkdirs();
	AtomicInteger uploads = new AtomicInteger();
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	server.createContext("/rest/systemconfig/upload", exchange -> {
	    if ("POST".equals(exchange.getRequestMethod())) {
		byte[] body = readAll(exchange.getRequestBody());
		if ("compressed=true".equals(exchange.getRequestURI().getQuery())) {
		    body = readAll(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(body))));
		}
		File file = new File(folder, "upload-" + uploads.incrementAndGet() + ".json");
		Files.write(file.toPath(), body);
		System.out.println("VNN stored " + file);
		answer(exchange, "Done storing data from RockOn Agents");
	    } else {
		answer(exchange, "VNN upload");
	    }
	});
	server.start();
	return server;
    }

    private static byte[] readAll(InputStream in) throws IOException {
	ByteArrayOutputStream data = new ByteArrayOutputStream();
	byte[] buffer = new byte[8192];
	for (int n; (n = in.read(buffer)) > 0;) {
	    data.write(buffer, 0, n);
	}
	return data.toByteArray();
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
	byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
	exchange.sendResponseHeaders(200, bytes.length);
	try (OutputStream out = exchange.getResponseBody()) {
	    out.write(bytes);
	}
    }
}
