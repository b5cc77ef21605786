/*
 * Runs the sign command's PAdES and PAdES-T signers on generated PDFs with the test PKI and checks
 * the JSON reply, whose signature field holds the signed PDF in Base64. Signed output is checked
 * with com.lowagie's AcroFields and PdfPKCS7 and with PdfEngineFactory's verifier. A second
 * signature is added over the first, and a time-stamp token is checked against the TSA's
 * certificate. Refusals are read as English user messages.
 */
package pl.pelritec.procertum.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.json.JsonObject;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import pl.pelritec.procertum.TestPki;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.CommandException2;
import pl.pelritec.socrates.cryptoagent.command.core.timestamp.TimeStampAuthority;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignOptions;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignableDocument;
import pl.pelritec.socrates.cryptoagent.command.sign.document.SignatureProperties;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.DigestAlgorithm;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignOperation;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureType2;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.PadesSign;
import pl.pelritec.socrates.cryptoagent.command.sign.padest.PadestSign;

/**
 * The sign command's PAdES signers (what SignHandler calls for "pades" and "pades-t") on PDFs made
 * here, with the stand-in CA, OCSP responder, CRL host and TSA.
 */
class PadesSignCommandTest {

	/** Named like the handler so that the messages come from its "handler.Sign." keys. */
	static class SignHandler {
	}

	@RegisterExtension
	static final TestPki pki = new TestPki(null, "CN=Jan Testowy,C=PL", true);
	/**
	 * Messages for SignHandler in English, so the refusals below are compared with English text.
	 */
	static final HandlerMessages messages = new HandlerMessages(SignHandler.class, Locale.ENGLISH, null);

	/**
	 * Every document here is implicit and hashed with SHA-256, with a PDF media type whatever the
	 * content.
	 */
	static SignableDocument document(SignOperation mode, byte[] content, SignatureFormat format, String name) {
		return new SignableDocument(mode, content, format, SignatureType2.IMPLICIT, DigestAlgorithm.SHA256, name, "application/pdf",
				null, null, false, false);
	}

	static SignOptions options(TimeStampAuthority tsa) {
		// Every signature gets the reason Zatwierdzam, which the first test reads back from each
		// field.
		return new SignOptions(tsa, new SignatureProperties("Zatwierdzam", false, false, null));
	}

	static byte[] pdfOf(JsonObject reply) {
		// The Base64 text may be broken into lines, and the basic decoder rejects whitespace, so
		// whitespace is stripped first.
		return Base64.getDecoder().decode(reply.getString("signature").replaceAll("\\s", ""));
	}

	@Test
	void padesSignsAndAddsASignature() throws Exception {
		JsonObject first = new PadesSign(messages).process(document(SignOperation.SIGN, PadesSignerTest.pdf(1), SignatureFormat.PAdES, "umowa.pdf"),
				pki.cert, pki.key, options(null));
		assertEquals("umowa.pdf", first.getString("fileName"));
		assertEquals("PAdES", first.getString("format"));
		byte[] signed = pdfOf(first);
		// The signed PDF goes through the engine's own verify before a second signature is added.
		PdfEngineFactory.getInstance().verify(new ByteArrayInputStream(signed));

		// ADD_SIGN on the already signed PDF adds a second signature field instead of replacing
		// the first.
		JsonObject second = new PadesSign(messages).process(document(SignOperation.ADD_SIGN, signed, SignatureFormat.PAdES, "umowa.pdf"),
				pki.cert, pki.key, options(null));
		AcroFields fields = new PdfReader(pdfOf(second)).getAcroFields();
		assertEquals(2, fields.getSignedFieldNames().size());
		for (String name : fields.getSignedFieldNames()) {
			PdfPKCS7 pk7 = fields.verifySignature(name);
			// Both fields must verify, so the first signature still covers its revision after the
			// second was added.
			assertTrue(pk7.verify(), name);
			assertEquals("Zatwierdzam", pk7.getReason());
		}
	}

	@Test
	void padesTCarriesATokenFromTheTsa() throws Exception {
		// PadestSign is given a TSA at the test PKI's time-stamp server URL.
		JsonObject reply = new PadestSign(messages).process(document(SignOperation.SIGN, PadesSignerTest.pdf(1), SignatureFormat.PAdES_T, "t.pdf"),
				pki.cert, pki.key, options(new TimeStampAuthority(pki.tsa.url(), null, null)));
		AcroFields fields = new PdfReader(pdfOf(reply)).getAcroFields();
		PdfPKCS7 pk7 = fields.verifySignature(fields.getSignedFieldNames().get(0));
		assertTrue(pk7.verify());
		TimeStampToken token = pk7.getTimeStampToken();
		assertNotNull(token);
		// the token stamps the SHA-256 digest of the signature value
		assertTrue(pk7.verifyTimestampImprint());
		assertEquals("2.16.840.1.101.3.4.2.1", token.getTimeStampInfo().getHashAlgorithm().getAlgorithm().getId());
		// The token's signature is checked with the TSA certificate from the test PKI.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(pki.tsa.certificate()));
		// Finally the engine verifies the PDF at the PADES_T level.
		PdfEngineFactory.getInstance().verify(new ByteArrayInputStream(pdfOf(reply)), SignatureLevel.PADES_T, new ByteArrayOutputStream());
	}

	@Test
	void refusesANonPdfAndAPlainPadesDocumentForPadesT() {
		// Plain text under a .txt name is refused with a message that names the file.
		CommandException2 notPdf = assertThrows(CommandException2.class, () -> new PadesSign(messages).process(
				document(SignOperation.SIGN, "zwykly tekst".getBytes(StandardCharsets.UTF_8), SignatureFormat.PAdES, "notatka.txt"),
				pki.cert, pki.key, options(null)));
		assertEquals("notatka.txt is not a PDF document", notPdf.getLocalizedUserMessage());

		// The content starts with a PDF header but is labelled PAdES rather than PAdES_T;
		// PadestSign refuses it as an unsupported operation, not as a non-PDF.
		CommandException2 wrongFormat = assertThrows(CommandException2.class, () -> new PadestSign(messages).process(
				document(SignOperation.SIGN, new byte[] { '%', 'P', 'D', 'F' }, SignatureFormat.PAdES, "a.pdf"), pki.cert, pki.key,
				options(new TimeStampAuthority(pki.tsa.url(), null, null))));
		assertEquals("The operation is not supported", wrongFormat.getLocalizedUserMessage());
	}
}
