// Stand-in for an RFC 3161 time-stamping authority that can't be had here: on 127.0.0.1 it answers a POSTed
// application/timestamp-query with a time-stamp token over the request's hash, signed by a TSA key whose
// certificate (EKU timeStamping) the TestCa issues. Built on Bouncy Castle's TimeStampResponseGenerator.
package servers;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

public final class TsaServer {

	/** The policy of the tokens when the request names none. */
	public static final String POLICY = "1.3.6.1.4.1.99999.1.1";

	private final HttpServer server;
	private final X509Certificate cert;

	private TsaServer(HttpServer server, X509Certificate cert) {
		this.server = server;
		this.cert = cert;
	}

	/** Starts the TSA on 127.0.0.1:port (0 = any free port); it answers POSTs on /tsa. */
	public static TsaServer start(TestCa ca, int port) throws Exception {
		KeyPair key = TestCa.newKeyPair();
		X509Certificate cert = ca.issue("CN=Test TSA,O=Stand-in,C=PL", key.getPublic(), KeyPurposeId.id_kp_timeStamping);
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivate(), cert),
				new org.bouncycastle.operator.bc.BcDigestCalculatorProvider().get(
						new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier(POLICY));
		gen.addCertificates(new JcaCertStore(java.util.List.of(cert, ca.root())));
		TimeStampResponseGenerator responder = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED);
		AtomicLong serial = new AtomicLong(System.currentTimeMillis());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tsa", exchange -> {
			byte[] body;
			int status = 200;
			try {
				TimeStampRequest req = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
				synchronized (responder) {
					body = responder.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
				}
			} catch (Exception e) {
				status = 400;
				body = String.valueOf(e).getBytes();
			}
			exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return new TsaServer(server, cert);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tsa";
	}

	public X509Certificate certificate() {
		return cert;
	}

	public void stop() {
		server.stop(0);
	}
}
