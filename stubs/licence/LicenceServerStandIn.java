// Stand-in for the vendor's licence server, which can't be had here. It answers every licence
// question (GET /license?domain=...&type=...) with NO_LICENSE: it always refuses.
package licence;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class LicenceServerStandIn {

	public static final int DEFAULT_PORT = 8766;

	/**
	 * Starts the server on 127.0.0.1 and the given port; it serves until the JVM ends.
	 */
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/license", exchange -> {
			byte[] body = "NO_LICENSE".getBytes(StandardCharsets.US_ASCII);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
	}

	private LicenceServerStandIn() {
	}
}
