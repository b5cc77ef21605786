// Stand-in for an OCSP responder (RFC 6960) that can't be had here: on 127.0.0.1 it answers a POSTed (or
// GET base64) OCSP request with "good" or "revoked" per the TestCa's revocation list ("unknown" for other
// issuers), signed by the CA's key, the nonce echoed. Built on Bouncy Castle's BasicOCSPRespBuilder.
package servers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpServer;

public final class OcspResponder {

	private final HttpServer server;

	private OcspResponder(HttpServer server) {
		this.server = server;
	}

	/** Starts the responder on 127.0.0.1:port (0 = any free port) at /ocsp; the CA's later certificates name it. */
	public static OcspResponder start(TestCa ca, int port) throws Exception {
		X509CertificateHolder caHolder = new JcaX509CertificateHolder(ca.root());
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ocsp", exchange -> {
			byte[] body;
			try {
				byte[] der;
				if ("GET".equals(exchange.getRequestMethod())) {
					String path = exchange.getRequestURI().getRawPath().substring("/ocsp/".length());
					der = Base64.getDecoder().decode(URLDecoder.decode(path, StandardCharsets.US_ASCII));
				} else {
					der = exchange.getRequestBody().readAllBytes();
				}
				OCSPReq req = new OCSPReq(der);
				BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
				Date now = new Date();
				for (Req r : req.getRequestList()) {
					CertificateStatus status = CertificateStatus.GOOD;
					if (!r.getCertID().matchesIssuer(caHolder, digests)) {
						status = new UnknownStatus();
					} else {
						Date at = ca.revokedAt(r.getCertID().getSerialNumber());
						if (at != null) {
							// Every revoked certificate is reported with reason keyCompromise and
							// the time revoke recorded, whatever the real cause.
							status = new RevokedStatus(at, CRLReason.keyCompromise);
						}
					}
					b.addResponse(r.getCertID(), status, now, new Date(now.getTime() + 3600_000L));
				}
				Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
				if (nonce != null) {
					b.setResponseExtensions(new Extensions(nonce));
				}
				body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
						b.build(ca.signer(), new X509CertificateHolder[] { caHolder }, now)).getEncoded();
			} catch (Exception e) {
				try {
					// Any failure in the try block, including a signing failure on the responder's
					// side, is answered as malformedRequest, where a real responder would use
					// internalError for its own faults.
					body = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
				} catch (Exception e2) {
					// If even that response cannot be built, an empty body is sent with HTTP 200.
					body = new byte[0];
				}
			}
			exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		OcspResponder responder = new OcspResponder(server);
		ca.ocspUrl = responder.url();
		return responder;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
	}

	public void stop() {
		server.stop(0);
	}
}
