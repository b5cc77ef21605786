package pl.pelritec.procertum.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Locale;

import javax.json.JsonObject;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.core.timestamp.TimeStampAuthority;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignOptions;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignableDocument;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignatureProperties2;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.DigestAlgorithm;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignOperation;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureType2;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.PadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.padest.PadestSign;
import servers.CrlHost;
import servers.OcspResponder;
import servers.TestCa;
import servers.TsaServer;

/**
 * The sign command's PAdES signers (what SignHandler calls for "pades" and "pades-t") on PDFs made
 * here, with the stand-in CA, OCSP responder, CRL host and TSA.
 */
class PadesSignCommandTest {

	/** Named like the handler so that the messages come from its "handler.Sign." keys. */
	static class SignHandler {
	}

	static TestCa ca;
	static OcspResponder ocsp;
	static CrlHost crl;
	static TsaServer tsa;
	static X509Certificate cert;
	static PrivateKey key;
	static final HandlerMessages messages = new HandlerMessages(SignHandler.class, Locale.ENGLISH, null);

	@BeforeAll
	static void start() throws Exception {
		ca = new TestCa();
		ocsp = OcspResponder.start(ca, 0);
		crl = CrlHost.start(ca, 0);
		tsa = TsaServer.start(ca, 0);
		KeyPair pair = TestCa.newKeyPair();
		cert = ca.issue("CN=Jan Testowy,C=PL", pair.getPublic());
		key = pair.getPrivate();
		PadesSignerTest.trust(ca.root());
		KeyStore other = KeyStore.getInstance("JKS");
		other.load(null, null);
		other.setCertificateEntry("tsa", tsa.certificate());
		CertificateStoreFactory.getInstance().removeCertificateStore("OTHER");
		CertificateStoreFactory.getInstance().addCertificateStore(other, "OTHER");
	}

	@AfterAll
	static void stop() {
		tsa.stop();
		crl.stop();
		ocsp.stop();
	}

	static SignableDocument document(SignOperation mode, byte[] content, SignatureFormat format, String name) {
		return new SignableDocument(mode, content, format, SignatureType2.IMPLICIT, DigestAlgorithm.SHA256, name, "application/pdf",
				null, null, false, false);
	}

	static SignOptions options(TimeStampAuthority tsa) {
		return new SignOptions(tsa, new SignatureProperties2("Zatwierdzam", false, false, null));
	}

	static byte[] pdfOf(JsonObject reply) {
		return Base64.getDecoder().decode(reply.getString("signature").replaceAll("\\s", ""));
	}

	@Test
	void padesSignsAndAddsASignature() throws Exception {
		JsonObject first = new PadesSign(messages).process(document(SignOperation.SIGN, PadesSignerTest.pdf(1), SignatureFormat.PAdES, "umowa.pdf"),
				cert, key, options(null));
		assertEquals("umowa.pdf", first.getString("fileName"));
		assertEquals("PAdES", first.getString("format"));
		byte[] signed = pdfOf(first);
		PdfEngineFactory.getInstance().verify(new ByteArrayInputStream(signed));

		JsonObject second = new PadesSign(messages).process(document(SignOperation.ADD_SIGN, signed, SignatureFormat.PAdES, "umowa.pdf"),
				cert, key, options(null));
		AcroFields fields = new PdfReader(pdfOf(second)).getAcroFields();
		assertEquals(2, fields.getSignedFieldNames().size());
		for (String name : fields.getSignedFieldNames()) {
			PdfPKCS7 pk7 = fields.verifySignature(name);
			assertTrue(pk7.verify(), name);
			assertEquals("Zatwierdzam", pk7.getReason());
		}
	}

	@Test
	void padesTCarriesATokenFromTheTsa() throws Exception {
		JsonObject reply = new PadestSign(messages).process(document(SignOperation.SIGN, PadesSignerTest.pdf(1), SignatureFormat.PAdES_T, "t.pdf"),
				cert, key, options(new TimeStampAuthority(tsa.url(), null, null)));
		AcroFields fields = new PdfReader(pdfOf(reply)).getAcroFields();
		PdfPKCS7 pk7 = fields.verifySignature(fields.getSignedFieldNames().get(0));
		assertTrue(pk7.verify());
		TimeStampToken token = pk7.getTimeStampToken();
		assertNotNull(token);
		// the token stamps the SHA-256 digest of the signature value
		assertTrue(pk7.verifyTimestampImprint());
		assertEquals("2.16.840.1.101.3.4.2.1", token.getTimeStampInfo().getHashAlgorithm().getAlgorithm().getId());
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.certificate()));
	}

	@Test
	void refusesANonPdfAndAPlainPadesDocumentForPadesT() {
		CommandException2 notPdf = assertThrows(CommandException2.class, () -> new PadesSign(messages).process(
				document(SignOperation.SIGN, "zwykly tekst".getBytes(StandardCharsets.UTF_8), SignatureFormat.PAdES, "notatka.txt"),
				cert, key, options(null)));
		assertEquals("notatka.txt is not a PDF document", notPdf.getLocalizedUserMessage());

		CommandException2 wrongFormat = assertThrows(CommandException2.class, () -> new PadestSign(messages).process(
				document(SignOperation.SIGN, new byte[] { '%', 'P', 'D', 'F' }, SignatureFormat.PAdES, "a.pdf"), cert, key,
				options(new TimeStampAuthority(tsa.url(), null, null))));
		assertEquals("The operation is not supported", wrongFormat.getLocalizedUserMessage());
	}
}
