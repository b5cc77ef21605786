// Stand-in for the XKMS validation gateway that can't be had here: on 127.0.0.1 it answers a SOAP 1.1 XKMS
// ValidateRequest with a signed ValidateResult carrying the certificate's chain (built from the CA certificates
// it was given) and an EU extension whose CertificateQuality is QCP when the chain rests on a qualified CA.
// The ValidateResult is signed (enveloped XML signature, Apache Santuario) with the responder's key.
// For addresses the code names (https://host/...), it also serves as the HTTPS proxy the JVM's proxy settings
// (https.proxyHost/Port) point at: the CONNECT tunnel ends here in TLS with a certificate for that host.
package servers;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * Answers XKMS ValidateRequests, either as plain HTTP POSTs on /xkms or through the HTTPS proxy,
 * by taking the first ds:X509Certificate, following issuer names and signatures through the given
 * CAs up to a self-signed one, and returning a signed ValidateResult in a SOAP envelope, or
 * NoMatch when a link is missing. Both entry points share answer() and fault(). tlsCertificate()
 * returns null until startHttpsProxy has run.
 */
public final class XkmsResponderStandIn {
	static final String XKMS = "http://www.w3.org/2002/03/xkms#";
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String EU = "http://uri.brimezo.eu/xkmsExt/v2#";

	private final HttpServer server;
	private final PrivateKey key;
	private final X509Certificate signer;
	private final Collection<X509Certificate> cas;
	private final Collection<X509Certificate> qualified;
	private X509Certificate tlsCertificate;

	/**
	 * Starts the responder on 127.0.0.1 (any free port), answering POSTs on /xkms.
	 * @param cas the CA certificates chains are built from; those in {@code qualified} make a chain qualified
	 */
	public XkmsResponderStandIn(PrivateKey key, X509Certificate signer, Collection<X509Certificate> cas,
			Collection<X509Certificate> qualified) throws Exception {
		Init.init();
		this.key = key;
		this.signer = signer;
		this.cas = cas;
		this.qualified = qualified;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xkms", exchange -> {
			byte[] body;
			int status = 200;
			try {
				body = answer(exchange.getRequestBody().readAllBytes(), key, signer, cas, qualified);
			} catch (Exception e) {
				status = 500;
				body = fault(String.valueOf(e));
			}
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/xkms";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Starts an HTTPS proxy on 127.0.0.1 (returns its port) whose CONNECT tunnels to {@code host} end here in TLS
	 * (a self-signed certificate for host, see tlsCertificate()) and are answered as on /xkms.
	 */
	public int startHttpsProxy(String host) throws Exception {
		java.security.KeyPair tlsKey = TestCa.newKeyPair();
		org.bouncycastle.asn1.x500.X500Name dn = new org.bouncycastle.asn1.x500.X500Name("CN=" + host);
		org.bouncycastle.cert.X509v3CertificateBuilder b = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(dn,
				java.math.BigInteger.valueOf(System.nanoTime()), new java.util.Date(System.currentTimeMillis() - 60_000L),
				new java.util.Date(System.currentTimeMillis() + 86_400_000L), dn, tlsKey.getPublic())
				.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
						new org.bouncycastle.asn1.x509.GeneralNames(new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.dNSName, host)));
		tlsCertificate = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
				b.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(tlsKey.getPrivate())));
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", tlsKey.getPrivate(), new char[0], new java.security.cert.Certificate[] { tlsCertificate });
		javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("PKIX");
		kmf.init(ks, new char[0]);
		javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		java.net.ServerSocket proxy = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!proxy.isClosed()) {
				try (java.net.Socket plain = proxy.accept()) {
					String connect = head(plain.getInputStream());
					// A real HTTPS proxy would relay the tunnel's bytes to the target host. This
					// one refuses any other host with 403, ends the TLS itself, and serves only
					// one request per connection.
					if (!connect.startsWith("CONNECT " + host + ":")) {
						plain.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
						continue;
					}
					plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					plain.getOutputStream().flush();
					try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false)) {
						s.setUseClientMode(false);
						java.io.InputStream in = s.getInputStream();
						String headers = head(in).toLowerCase(java.util.Locale.ROOT);
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("content-length:\\s*(\\d+)").matcher(headers);
						byte[] body = m.find() ? in.readNBytes(Integer.parseInt(m.group(1))) : new byte[0];
						byte[] reply;
						String status = "200 OK";
						try {
							reply = answer(body, key, signer, cas, qualified);
						} catch (Exception e) {
							status = "500 Internal Server Error";
							reply = fault(String.valueOf(e));
						}
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + reply.length
								+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						out.write(reply);
						out.flush();
					}
				} catch (Exception e) {
					// the next connection
				}
			}
		}, "xkms-https-proxy");
		t.setDaemon(true);
		t.start();
		return proxy.getLocalPort();
	}

	/** The TLS certificate presented for the proxied host (trust it to reach the responder over HTTPS). */
	public X509Certificate tlsCertificate() {
		return tlsCertificate;
	}

	/** Reads an HTTP head (request line and headers) up to the empty line. */
	private static String head(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			b.write(c);
			byte[] a = b.toByteArray();
			int n = a.length;
			if (n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n') {
				break;
			}
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static byte[] answer(byte[] request, PrivateKey key, X509Certificate signer, Collection<X509Certificate> cas,
			Collection<X509Certificate> qualified) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document in = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		Element req = (Element) in.getElementsByTagNameNS(XKMS, "ValidateRequest").item(0);
		if (req == null) {
			throw new IllegalArgumentException("no ValidateRequest");
		}
		String b64 = in.getElementsByTagNameNS(DS, "X509Certificate").item(0).getTextContent().replaceAll("\\s", "");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));

		List<X509Certificate> chain = new ArrayList<>();
		chain.add(cert);
		boolean isQualified = false;
		for (X509Certificate c = cert; !c.getIssuerX500Principal().equals(c.getSubjectX500Principal());) {
			X509Certificate issuer = issuerOf(c, cas);
			if (issuer == null) {
				chain = null;
				break;
			}
			isQualified |= qualified.contains(issuer);
			chain.add(issuer);
			c = issuer;
		}

		Document out = dbf.newDocumentBuilder().newDocument();
		Element res = out.createElementNS(XKMS, "ValidateResult");
		out.appendChild(res);
		res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XKMS);
		res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", DS);
		res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:eu", EU);
		res.setAttribute("Id", "_" + UUID.randomUUID());
		res.setAttribute("Service", req.getAttribute("Service"));
		res.setAttribute("RequestId", req.getAttribute("Id"));
		if (chain == null) {
			res.setAttribute("ResultMajor", XKMS + "Receiver");
			res.setAttribute("ResultMinor", XKMS + "NoMatch");
		} else {
			res.setAttribute("ResultMajor", XKMS + "Success");
			Element ext = (Element) res.appendChild(out.createElementNS(EU, "eu:ValidateResultExtEU"));
			Element quality = (Element) ext.appendChild(out.createElementNS(EU, "eu:EIDQuality"));
			quality.appendChild(out.createElementNS(EU, "eu:CertificateQuality"))
					.setTextContent(EU + (isQualified ? "certqualityQCP" : "certqualityNCP"));
			// XKMS defines Validate as reporting the status the service finds. This code marks the
			// binding Valid whenever a chain is built, and never looks at validity dates or
			// revocation.
			Element binding = (Element) res.appendChild(out.createElementNS(XKMS, "KeyBinding"));
			binding.setAttribute("Id", "_" + UUID.randomUUID());
			Element data = (Element) binding.appendChild(out.createElementNS(DS, "ds:KeyInfo"))
					.appendChild(out.createElementNS(DS, "ds:X509Data"));
			for (X509Certificate c : chain) {
				data.appendChild(out.createElementNS(DS, "ds:X509Certificate"))
						.setTextContent(Base64.getEncoder().encodeToString(c.getEncoded()));
			}
			((Element) binding.appendChild(out.createElementNS(XKMS, "Status"))).setAttribute("StatusValue", XKMS + "Valid");
		}

		XMLSignature sig = new XMLSignature(out, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
		res.insertBefore(sig.getElement(), res.getFirstChild());
		Transforms transforms = new Transforms(out);
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
		sig.addDocument("", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
		sig.addKeyInfo(signer);
		sig.sign(key);

		StringWriter w = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(out), new StreamResult(w));
		return ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + w
				+ "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static X509Certificate issuerOf(X509Certificate c, Collection<X509Certificate> cas) {
		for (X509Certificate ca : cas) {
			if (ca.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
				try {
					c.verify(ca.getPublicKey());
					return ca;
				} catch (Exception e) {
					// another CA of the same name
				}
			}
		}
		return null;
	}

	private static byte[] fault(String reason) {
		return ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault><faultcode>S:Server</faultcode>"
				+ "<faultstring>" + reason.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></S:Fault></S:Body></S:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
	}
}
