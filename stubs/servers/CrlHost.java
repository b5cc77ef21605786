// Stand-in for a CA's CRL distribution point that can't be had here: on 127.0.0.1 it serves the TestCa's
// freshly signed CRL (GET /ca.crl) and its root certificate (GET /ca.crt, the AIA caIssuers).
package servers;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class CrlHost {

	private final HttpServer server;

	private CrlHost(HttpServer server) {
		this.server = server;
	}

	/** Starts the host on 127.0.0.1:port (0 = any free port); the CA's later certificates name it in CDP/AIA. */
	public static CrlHost start(TestCa ca, int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			String type = "application/pkix-crl";
			try {
				if (path.equals("/ca.crl")) {
					body = ca.crl().getEncoded();
				} else if (path.equals("/ca.crt")) {
					body = ca.root().getEncoded();
					type = "application/pkix-cert";
				}
			} catch (Exception e) {
				body = null;
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		CrlHost host = new CrlHost(server);
		ca.crlUrl = host.url();
		ca.caCertUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crt";
		return host;
	}

	/** The CRL's URL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
	}

	public void stop() {
		server.stop(0);
	}
}
