/*
 * Stand-in for a Recording Agent (a device on the site's network): an HTTP server on one
 * loopback address and the RA port, with the version, serial and MAC given at its start. It
 * answers the CA's calls and the collect API (worked, nodata or failure, as chosen at its
 * start), prints the OIDs, credentials and commands it receives and each collect action, and
 * gives what it printed as its log.
 * Usage: java standin.RaStandIn ADDRESS PORT VERSION SERIAL MAC [worked|nodata|failure]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Scanner;

public class RaStandIn {

    public static void main(String[] args) throws IOException {
	start(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4], args.length > 5 ? args[5] : "worked");
    }

    public static HttpServer start(String address, int port, String version, String serial, String mac, String mode) throws IOException {
	StringBuffer log = new StringBuffer();
	HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
	server.createContext("/", exchange -> {
	    String path = exchange.getRequestURI().getPath();
	    Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
	    String body = scanner.hasNext() ? scanner.next() : "";
	    String answer = "";
	    if (path.equals("/version")) {
		answer = version;
	    } else if (path.equals("/serial")) {
		answer = serial;
	    } else if (path.equals("/mac")) {
		answer = mac;
	    } else if (path.equals("/log")) {
		answer = log.toString();
	    } else if (path.startsWith("/api/collect/")) {
		print(log, address + " collect: " + path.substring("/api/collect/".length()));
		answer = collect(mode, version, serial, mac);
	    } else {
		print(log, address + " " + path.substring(1) + ": " + body);
	    }
	    VnnStandIn.answer(exchange, answer);
	});
	server.start();
	return server;
    }

    private static String collect(String mode, String version, String serial, String mac) {
	if (mode.equals("nodata")) {
	    return "{\"worked\":false,\"noData\":true}";
	}
	if (mode.equals("failure")) {
	    return "{\"worked\":false,\"message\":\"collection failed\"}";
	}
	return "{\"worked\":true,\"collectionData\":{\"raVersion\":\"" + version + "\",\"identifier\":\"" + serial
		+ "\",\"serialNumber\":\"" + mac + "\",\"online\":true}}";
    }

    private static void print(StringBuffer log, String line) {
	System.out.println(line);
	log.append(line).append('\n');
    }
}
