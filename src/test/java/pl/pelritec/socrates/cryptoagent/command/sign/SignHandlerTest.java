/*
 * Runs sign commands end to end. @BeforeAll puts a key and a certificate from the TestPki CA on
 * the token and keeps the CA, the TSA, the certificate and the endpoint in static fields. Each
 * test builds data items with item(), sends them through send/sign, and lets an
 * AgentDialogs.Answer handle every dialog of the four listed classes. The reply goes through
 * signatures() and decode(), and the result is verified independently with Bouncy Castle CMS, the
 * TSP classes or the com.lowagie PDF reader. signedByToken compares signers with the stored
 * certificate's serial number.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.UIManager;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.CertificateSelectionPanel;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.procertum.dialogs.SwingDriver;
import pl.pelritec.procertum.pdf.PdfEngineFactory;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.AgentDialogs;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.SoftHsmToken;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.management.ManagementEndpoint;
import servers.TestCa;
import servers.TsaServer;

/**
 * The sign command through the agent's own management endpoint and SignHandler (whose licence check is at
 * onOpen, so onMessage is past it), with a key on the SoftHSM2 token and a certificate from the stand-in CA.
 * The test answers the dialogs the handler opens as the user would: the certificate selection, the
 * signature selection (countersigning) and the PIN.
 */
class SignHandlerTest {

	/**
	 * Used both as the certificate's CN and as the name chooseCertificate picks in the selection
	 * dialog.
	 */
	private static final String SIGNER = "Jan Testowy";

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
		// The certificate is issued by the extension's CA, so the chain checks in the
		// verifications below can reach a trusted root.
		cert = token.putKeyAndCertificate(ca, "CN=" + SIGNER + ",O=Stand-in,C=PL");
	}

	/**
	 * Sends a sign command of the items and answers the dialogs it opens until it replies: picks the test
	 * certificate, selects the first signature to countersign, types the PIN.
	 */
	private static JsonObject sign(String... items) throws Exception {
		// The time stamp address is the extension's own TSA, and answer() handles every dialog.
		return send(tsa.url(), SignHandlerTest::answer, items);
	}

	/** The same with the TSA address and the answer given; the agent's question before a time stamp of another TSA (a JOptionPane) goes to the answer too. */
	private static JsonObject send(String tsaAddress, AgentDialogs.Answer answer, String... items) throws Exception {
		// Items are joined verbatim into the data array, so each one must already be a complete
		// JSON object string.
		String message = "{\"name\":\"sign\",\"parameters\":{\"timeStampAuthority\":{\"address\":\"" + tsaAddress + "\"},\"data\":["
				+ String.join(",", items) + "]}}";
		return AgentDialogs.send(token, endpoint, message, answer, CertificateSelectionDialog.class, SignatureSelectionDialog.class,
				EnterPinDialog.class, JDialog.class);
	}

	/** Whether the dialog is the agent's warning of algorithms (or a TSA) no longer recommended, a plain JOptionPane dialog. */
	private static boolean isWarning(Window dialog) {
		// Compares the exact class, so a dialog that merely extends JDialog is not taken for the
		// warning.
		return dialog.getClass() == JDialog.class;
	}

	/** Presses the JOptionPane button of the given UIManager text key, e.g. "OptionPane.okButtonText". */
	private static void press(Window dialog, String textKey) throws Exception {
		// The button text is looked up through UIManager in the button's locale, so the match
		// works in whatever language the option pane shows.
		SwingDriver.click(dialog, b -> b.getText() != null && b.getText().equals(UIManager.getString(textKey, b.getLocale())));
	}

	/**
	 * Any dialog not matched by the first three branches is treated as the PIN dialog.
	 */
	private static void answer(Window dialog) throws Exception {
		if (isWarning(dialog)) {
			press(dialog, "OptionPane.okButtonText");
		} else if (dialog instanceof CertificateSelectionDialog) {
			AgentDialogs.chooseCertificate(dialog, SIGNER);
		} else if (dialog instanceof SignatureSelectionDialog) {
			// Selects row 0, the first signature in the tree. The button label comes from the
			// dialogs' resource bundle so it equals the text the dialog actually shows.
			JTree tree = SwingDriver.find(dialog, JTree.class, t -> "signatureTree".equals(t.getName()));
			SwingDriver.onEdt(() -> {
				tree.setSelectionRow(0);
				return null;
			});
			String select = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages").getString("Wybierz");
			SwingDriver.click(dialog, b -> select.equals(b.getText()));
		} else {
			// The PIN field and the OK button are found by component name, not by text, so the
			// lookup does not depend on the locale.
			JPasswordField pin = SwingDriver.find(dialog, JPasswordField.class, f -> "PIN".equals(f.getName()));
			SwingDriver.onEdt(() -> {
				pin.setText(SoftHsmToken.PIN);
				return null;
			});
			SwingDriver.click(dialog, b -> "OK".equals(b.getName()));
		}
	}

	/**
	 * Every item asks for sha256; the content is Base64-encoded, but the name, format and type are
	 * inserted unescaped.
	 */
	private static String item(String mode, byte[] content, String name, String format, String type) {
		return "{\"mode\":\"" + mode + "\",\"content\":\"" + Base64.getEncoder().encodeToString(content) + "\",\"fileName\":\"" + name
				+ "\",\"format\":\"" + format + "\",\"type\":\"" + type + "\",\"signatureAlgorithm\":\"sha256\"}";
	}

	private static byte[] decode(JsonObject signature) {
		// Whitespace is stripped first because the basic decoder rejects line breaks that the
		// signature text may contain.
		return Base64.getDecoder().decode(signature.getString("signature").replaceAll("\\s", ""));
	}

	private static JsonArray signatures(JsonObject reply) {
		// Asserting ok before reading the result makes an error reply fail with the whole reply as
		// its message.
		assertEquals("ok", reply.getString("status"), reply.toString());
		return reply.getJsonObject("result").getJsonArray("signatures");
	}

	/** The signers of a CAdES signature, each checked with the certificate the signature carries. */
	private static List<SignerInformation> signers(byte[] der, byte[] detachedContent) throws Exception {
		// Null content means the signed data is encapsulated; otherwise the detached content is
		// supplied so the digests can be checked.
		CMSSignedData signed = detachedContent == null ? new CMSSignedData(der)
				: new CMSSignedData(new CMSProcessableByteArray(detachedContent), der);
		List<SignerInformation> signers = new ArrayList<>(signed.getSignerInfos().getSigners());
		for (SignerInformation signer : signers) {
			// Takes the first certificate matching the signer ID and verifies the signer with it.
			// If the signature carries no such certificate, next() throws and the test fails.
			X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
		}
		return signers;
	}

	private static boolean signedByToken(SignerInformation signer) {
		// Only the serial number is compared, not the issuer.
		return signer.getSID().getSerialNumber().equals(cert.getSerialNumber());
	}

	/** A CAdES signature of the content by another signer (a software key), made with Bouncy Castle. */
	private static byte[] otherSignersCades(byte[] content, boolean encapsulate) throws Exception {
		// Each call makes a fresh key pair and certificate; encapsulate false yields a detached
		// signature over the content.
		KeyPair pair = TestCa.newKeyPair();
		X509Certificate other = ca.issue("CN=Anna Pierwsza,O=Stand-in,C=PL", pair.getPublic());
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()), other));
		generator.addCertificates(new JcaCertStore(List.of(other)));
		return generator.generate(new CMSProcessableByteArray(content), encapsulate).getEncoded();
	}

	@Test
	void signsTwoItemsAsCadesImplicitAndExplicit() throws Exception {
		byte[] first = "pierwszy dokument".getBytes(StandardCharsets.UTF_8);
		byte[] second = "drugi dokument".getBytes(StandardCharsets.UTF_8);
		// "implicit" yields an encapsulated signature, read with null content; "explicit" yields a
		// detached one, which signers() can only verify when given the second document.
		JsonArray signatures = signatures(sign(item("sign", first, "a.txt", "cades", "implicit"),
				item("sign", second, "b.txt", "cades", "explicit")));

		assertEquals(2, signatures.size());
		// The first output's file name is the input name with ".sig" appended.
		assertEquals("a.txt.sig", signatures.getJsonObject(0).getString("fileName"));
		assertTrue(signedByToken(signers(decode(signatures.getJsonObject(0)), null).get(0)));
		assertArrayEquals(first, (byte[]) new CMSSignedData(decode(signatures.getJsonObject(0))).getSignedContent().getContent());
		assertTrue(signedByToken(signers(decode(signatures.getJsonObject(1)), second).get(0)));
	}

	@Test
	void cadesTCarriesATokenFromTheTsa() throws Exception {
		byte[] content = "dokument z czasem".getBytes(StandardCharsets.UTF_8);
		SignerInformation signer = signers(decode(signatures(sign(item("sign", content, "c.txt", "cades-t", "implicit"))).getJsonObject(0)), null).get(0);

		// The token sits in the signer's unsigned attributes. It must validate against the TSA
		// certificate, and its message imprint must equal the hash of the signature value,
		// computed with the algorithm the token names.
		Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.certificate()));
		MessageDigest digest = MessageDigest.getInstance(token.getTimeStampInfo().getHashAlgorithm().getAlgorithm().getId());
		assertArrayEquals(digest.digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void addsASignerAndCountersignsAnExistingCades() throws Exception {
		byte[] content = "umowa do podpisu".getBytes(StandardCharsets.UTF_8);
		// The add_sign item carries the content and the other signer's detached CAdES in separate
		// fields. The counter_sign item carries an encapsulated CAdES by the same other signer.
		String detached = "{\"mode\":\"add_sign\",\"content\":\"" + Base64.getEncoder().encodeToString(content) + "\",\"signature\":\""
				+ Base64.getEncoder().encodeToString(otherSignersCades(content, false))
				+ "\",\"fileName\":\"u.txt\",\"format\":\"cades\",\"type\":\"explicit\",\"signatureAlgorithm\":\"sha256\"}";
		JsonArray signatures = signatures(sign(detached, item("counter_sign", otherSignersCades(content, true), "u.txt.sig", "cades", "implicit")));

		// The added signature must hold two signers, exactly one of them from the token.
		List<SignerInformation> two = signers(decode(signatures.getJsonObject(0)), content);
		assertEquals(2, two.size());
		assertEquals(1, two.stream().filter(SignHandlerTest::signedByToken).count());

		List<SignerInformation> countersigned = signers(decode(signatures.getJsonObject(1)), null);
		assertEquals(1, countersigned.size());
		// The countersigned file keeps one top-level signer, and its first countersignature must
		// be the token's, verifiable with the stored certificate.
		SignerInformation counter = countersigned.get(0).getCounterSignatures().getSigners().iterator().next();
		assertTrue(signedByToken(counter));
		assertTrue(counter.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}

	@Test
	void autoSignsPlainDataAndAddsASignerToACades() throws Exception {
		byte[] content = "dane do podpisu".getBytes(StandardCharsets.UTF_8);
		// In auto mode plain data gets a new signature with one signer, while an existing CAdES
		// gets a second signer added.
		JsonArray signatures = signatures(sign(item("auto", content, "d.txt", "cades", "implicit"),
				item("auto", otherSignersCades(content, true), "d.txt.sig", "cades", "implicit")));

		assertEquals(1, signers(decode(signatures.getJsonObject(0)), null).size());
		assertEquals(2, signers(decode(signatures.getJsonObject(1)), null).size());
	}

	@Test
	void padesSignsAPdfAndAutoAddsASecondSignature() throws Exception {
		// Builds a one-paragraph PDF in memory to serve as the unsigned input.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, pdf);
		document.open();
		document.add(new Paragraph("Umowa"));
		document.close();

		byte[] signed = decode(signatures(sign(item("sign", pdf.toByteArray(), "umowa.pdf", "pades", "implicit"))).getJsonObject(0));
		AcroFields once = new PdfReader(signed).getAcroFields();
		assertEquals(1, once.getSignedFieldNames().size());
		// The single signature field must verify and name the stored certificate as the signer;
		// the library's own verify must also not throw.
		PdfPKCS7 pk7 = once.verifySignature(once.getSignedFieldNames().get(0));
		assertTrue(pk7.verify());
		assertEquals(cert, pk7.getSigningCertificate());
		PdfEngineFactory.getInstance().verify(new ByteArrayInputStream(signed));

		// Passing the signed PDF in auto mode adds a second signature field, and both signatures
		// must still verify.
		AcroFields twice = new PdfReader(decode(signatures(sign(item("auto", signed, "umowa.pdf", "pades", "implicit"))).getJsonObject(0)))
				.getAcroFields();
		assertEquals(2, twice.getSignedFieldNames().size());
		for (String name : twice.getSignedFieldNames()) {
			assertTrue(twice.verifySignature(name).verify(), name);
		}
	}

	@Test
	void asksBeforeATimeStampOfAnotherTsaAndTakesItemsWithoutFormat() throws Exception {
		List<String> warnings = new ArrayList<>();
		// Records each warning's title and presses Cancel. It also cancels certificate selection,
		// and it ignores any other dialog.
		AgentDialogs.Answer cancel = dialog -> {
			if (isWarning(dialog)) {
				warnings.add(((JDialog) dialog).getTitle());
				press(dialog, "OptionPane.cancelButtonText");
			} else if (dialog instanceof CertificateSelectionDialog) {
				SwingDriver.click(dialog, b -> CertificateSelectionPanel.CANCEL_BUTTON_NAME.equals(b.getName()));
			}
		};
		String aborted = "The operation was cancelled by the user";
		// another TSA for a time-stamped format, written as the format values are (lower case): the user is asked, and cancels
		JsonObject another = send(tsa.url(), cancel, item("sign", new byte[] { 1 }, "t.txt", "cades-t", "implicit"));
		assertEquals(aborted, another.getString("message"), another.toString());
		// Exactly one warning was raised, titled "timestamp", before the cancel aborted the
		// request.
		assertEquals(List.of("timestamp"), warnings);

		// an item without a format is XAdES, also beside a TSA
		String noFormat = "{\"content\":\"" + Base64.getEncoder().encodeToString(new byte[] { 2 }) + "\",\"fileName\":\"x.bin\",\"type\":\"enveloping\",\"signatureAlgorithm\":\"sha256\"}";
		assertEquals("XAdES", signatures(sign(noFormat)).getJsonObject(0).getString("format"));
	}

	@Test
	void aWrongPinGivesTheBadPinMessageAndTheRightOneStillSigns() throws Exception {
		// Prefixing "9" makes the PIN wrong; every other dialog gets the usual answer.
		AgentDialogs.Answer wrongPin = dialog -> {
			if (dialog instanceof EnterPinDialog) {
				JPasswordField pin = SwingDriver.find(dialog, JPasswordField.class, f -> "PIN".equals(f.getName()));
				SwingDriver.onEdt(() -> {
					pin.setText("9" + SoftHsmToken.PIN);
					return null;
				});
				SwingDriver.click(dialog, b -> "OK".equals(b.getName()));
			} else {
				answer(dialog);
			}
		};
		JsonObject reply = send(tsa.url(), wrongPin, item("sign", new byte[] { 3 }, "p.txt", "cades", "implicit"));
		assertEquals("error", reply.getString("status"), reply.toString());
		assertEquals("Wrong PIN", reply.getString("message"));

		// The same item with the right PIN still yields one signature, so the one wrong attempt
		// left the token usable.
		assertEquals(1, signatures(sign(item("sign", new byte[] { 3 }, "p.txt", "cades", "implicit"))).size());
	}

	@Test
	void refusesATooLargeItemAndAnUnknownFormat() throws Exception {
		// 15 × 1024 × 1024 + 1 = 15,728,641 bytes, one byte over 15 MiB, must be refused as too
		// large.
		JsonObject tooLarge = sign(item("sign", new byte[15 * 1024 * 1024 + 1], "big.bin", "cades", "implicit"));
		assertEquals("error", tooLarge.getString("status"));
		assertEquals("The file is too large", tooLarge.getString("message"));

		// "cades-x" is not a known format, so the request fails with the unsupported-parameter
		// message.
		JsonObject unknown = sign(item("sign", new byte[] { 1 }, "a.bin", "cades-x", "implicit"));
		assertEquals("error", unknown.getString("status"));
		assertEquals("Unsupported value of a parameter", unknown.getString("message"));
	}
}
