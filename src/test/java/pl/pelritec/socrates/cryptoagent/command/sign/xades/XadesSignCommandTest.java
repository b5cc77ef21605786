package pl.pelritec.socrates.cryptoagent.command.sign.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.procertum.dialogs.SwingDriver;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.AgentDialogs;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;
import servers.TestCa;
import servers.TsaServer;

/**
 * The sign command as xades, xades-t and xades-c through the agent's management endpoint (past the licence
 * check of onOpen), with a key on the SoftHSM2 token and a certificate of the stand-in CA; the test answers
 * the certificate selection, signature selection (countersigning) and PIN dialogs as the user would.
 */
class XadesSignCommandTest {

	private static final String SIGNER = "Ewa Xadesowa";
	private static final byte[] XML = "<faktura xmlns=\"urn:test\"><kwota>100.00</kwota></faktura>".getBytes(StandardCharsets.UTF_8);
	private static final byte[] BINARY = "Dokument binarny \u0001\u0002".getBytes(StandardCharsets.UTF_8);

	/** The stand-in CA with its OCSP, CRL and TSA servers, trusted by the library's certificate stores. */
	@RegisterExtension
	static final TestPki pki = new TestPki(null, null, true);

	private static TestCa ca;
	private static TsaServer tsa;
	private static X509Certificate cert;
	private static SoftHsmToken token;
	private static ManagementEndpoint endpoint;

	@BeforeAll
	static void putSignerOnToken() throws Exception {
		ca = pki.ca;
		tsa = pki.tsa;
		token = SoftHsmToken.get();
		endpoint = token.endpoint();
		cert = token.putKeyAndCertificate(ca, "CN=" + SIGNER + ",O=Stand-in,C=PL");
	}

	/** Sends a sign command of the items and answers the dialogs it opens until it replies. */
	private static JsonObject sign(String... items) throws Exception {
		String message = "{\"name\":\"sign\",\"parameters\":{\"timeStampAuthority\":{\"address\":\"" + tsa.url() + "\"},\"data\":["
				+ String.join(",", items) + "]}}";
		return AgentDialogs.send(token, endpoint, message, XadesSignCommandTest::answer, CertificateSelectionDialog.class,
				SignatureSelectionDialog.class, EnterPinDialog.class, JDialog.class);
	}

	private static void answer(Window dialog) throws Exception {
		if (dialog.getClass() == JDialog.class) {
			// the agent's question before a time stamp of another TSA than its default one (a JOptionPane): sign anyway
			SwingDriver.click(dialog, b -> b.getText() != null && b.getText().equals(UIManager.getString("OptionPane.okButtonText", b.getLocale())));
		} else if (dialog instanceof CertificateSelectionDialog) {
			AgentDialogs.chooseCertificate(dialog, SIGNER);
		} else if (dialog instanceof SignatureSelectionDialog) {
			JTree tree = SwingDriver.find(dialog, JTree.class, t -> "signatureTree".equals(t.getName()));
			SwingDriver.onEdt(() -> {
				tree.setSelectionRow(0);
				return null;
			});
			String select = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages").getString("Wybierz");
			SwingDriver.click(dialog, b -> select.equals(b.getText()));
		} else {
			JPasswordField pin = SwingDriver.find(dialog, JPasswordField.class, f -> "PIN".equals(f.getName()));
			SwingDriver.onEdt(() -> {
				pin.setText(SoftHsmToken.PIN);
				return null;
			});
			SwingDriver.click(dialog, b -> "OK".equals(b.getName()));
		}
	}

	private static String item(String mode, String format, String type, String name, String contentType, byte[] content) {
		return "{\"mode\":\"" + mode + "\",\"content\":\"" + Base64.getEncoder().encodeToString(content) + "\",\"fileName\":\"" + name
				+ "\",\"contentType\":\"" + contentType + "\",\"format\":\"" + format + "\",\"type\":\"" + type
				+ "\",\"signatureAlgorithm\":\"sha256\"}";
	}

	private static byte[][] signatures(JsonObject reply) {
		assertEquals("ok", reply.getString("status"), reply.toString());
		JsonArray signatures = reply.getJsonObject("result").getJsonArray("signatures");
		byte[][] decoded = new byte[signatures.size()][];
		for (int i = 0; i < decoded.length; i++) {
			decoded[i] = Base64.getMimeDecoder().decode(signatures.getJsonObject(i).getString("signature"));
		}
		return decoded;
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static NodeList elements(byte[] xml, String localName) throws Exception {
		return parse(xml).getElementsByTagNameNS("*", localName);
	}

	/** The JDK's own XMLDSig implementation checks the core signature (references and SignatureValue). */
	private static boolean jdkValidates(byte[] signed, byte[] detached) throws Exception {
		Document doc = parse(signed);
		Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sig);
		for (String tag : new String[] { "Object", "SignedProperties" }) {
			NodeList nl = doc.getElementsByTagNameNS("*", tag);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				if (e.hasAttribute("Id")) {
					context.setIdAttributeNS(e, null, "Id");
				}
			}
		}
		if (detached != null) {
			context.setURIDereferencer((ref, ctx) -> ref.getURI().startsWith("#") || ref.getURI().isEmpty()
					? XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(ref, ctx)
					: new OctetStreamData(new ByteArrayInputStream(detached)));
		}
		return XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(context).validate(context);
	}

	@Test
	void xadesEnvelopedEnvelopingAndDetached() throws Exception {
		byte[][] signed = signatures(sign(item("sign", "xades", "enveloped", "faktura.xml", "text/xml", XML),
				item("sign", "xades", "enveloping", "dokument.bin", "application/octet-stream", BINARY),
				item("sign", "xades", "detached", "dokument.bin", "application/octet-stream", BINARY)));

		assertEquals("faktura", parse(signed[0]).getDocumentElement().getLocalName(), "the signature sits inside the document");
		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(signed[0]), ValidationDataFormat.XADES, new ByteArrayOutputStream());
		assertTrue(jdkValidates(signed[0], null));

		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(signed[1]), ValidationDataFormat.XADES, new ByteArrayOutputStream());
		assertTrue(jdkValidates(signed[1], null));

		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(signed[2]), new ByteArrayInputStream(BINARY), ValidationDataFormat.XADES,
				new ByteArrayOutputStream());
		assertTrue(jdkValidates(signed[2], BINARY));
		assertFalse(jdkValidates(signed[2], XML), "other data breaks the reference");
		assertThrows(CodedException.class, () -> UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(signed[2]),
				new ByteArrayInputStream(XML), ValidationDataFormat.XADES, new ByteArrayOutputStream()));
	}

	@Test
	void xadesTCarriesATimeStampAndXadesCTheCompleteRefs() throws Exception {
		byte[][] signed = signatures(sign(item("sign", "xades-t", "enveloping", "t.bin", "application/octet-stream", BINARY),
				item("sign", "xades-c", "enveloping", "c.bin", "application/octet-stream", BINARY)));

		NodeList stamps = elements(signed[0], "EncapsulatedTimeStamp");
		assertEquals(1, stamps.getLength());
		new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(stamps.item(0).getTextContent())))
				.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.certificate()));
		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(signed[0]), ValidationDataFormat.XADES_T, new ByteArrayOutputStream());

		assertEquals(1, elements(signed[1], "CompleteCertificateRefs").getLength());
		assertEquals(1, elements(signed[1], "CompleteRevocationRefs").getLength());
		assertTrue(elements(signed[1], "OCSPRef").getLength() + elements(signed[1], "CRLRef").getLength() > 0);
		UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(signed[1]), ValidationDataFormat.XADES_C, new ByteArrayOutputStream());
		assertTrue(jdkValidates(signed[1], null));
	}

	@Test
	void addsASignerAndCountersignsAnExistingXades() throws Exception {
		KeyPair pair = TestCa.newKeyPair();
		ByteArrayOutputStream existing = new ByteArrayOutputStream();
		UniXAdESFactory.getInstance().signBinary(new ByteArrayInputStream(BINARY), new URI("dokument.bin"),
				ca.issue("CN=Anna Pierwsza,O=Stand-in,C=PL", pair.getPublic()), pair.getPrivate(), SignatureType.ENVELOPING, existing);
		byte[][] signed = signatures(sign(item("add_sign", "xades", "enveloping", "dokument.xades", "application/octet-stream", existing.toByteArray()),
				item("counter_sign", "xades", "enveloping", "dokument.xades", "application/octet-stream", existing.toByteArray())));

		for (byte[] xml : signed) {
			assertTrue(new String(xml, StandardCharsets.UTF_8).replaceAll("\\s|&#13;", "").contains(Base64.getEncoder().encodeToString(cert.getEncoded())),
					"signed with the token's certificate");
		}
		assertEquals(2, UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(signed[0])).size());
		UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(signed[0]));
		assertEquals(1, elements(signed[1], "CounterSignature").getLength());
		UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(signed[1]));
	}

	@Test
	void refusesAnEnvelopedSignatureOfNonXmlData() throws Exception {
		JsonObject reply = sign(item("sign", "xades", "enveloped", "dokument.bin", "application/octet-stream", BINARY));
		assertEquals("error", reply.getString("status"));
		assertEquals("An enveloped signature needs XML data", reply.getString("message"));
	}
}
