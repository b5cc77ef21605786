/*
 * Builds small PDFs with OpenPDF and signs them through the engine from PdfEngineFactory, using
 * the key and certificate of the registered TestPki extension. It then checks the output with the
 * library's own validate, verify and getSignatures, and independently with OpenPDF's AcroFields.
 * The static helpers pdf and sign form the common path: pdf produces unsigned bytes, and sign
 * feeds them to sign or addSign and returns the result. The LTV tests verify through a signer
 * built by verifierWithTsa, which points the same PKI's TSA at the verification properties. Each
 * test sets properties only on the signer it obtains itself.
 */
package pl.pelritec.procertum.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.signature.ValidationData;
import pl.pelritec.signature.ValidationPolicyChecker;

/**
 * PAdES through PdfEngineFactory: a PDF made here (OpenPDF) is signed with a software RSA key whose
 * certificate the stand-in test CA (trusted in the certificate store, OCSP and CRL served) issued;
 * OpenPDF reads the result back.
 */
class PadesSignerTest {

	/**
	 * Shared by every test of the class; the tests read its cert, key, ca and tsa members, and
	 * every signature is expected to carry pki.cert.
	 */
	@RegisterExtension
	static final TestPki pki = new TestPki(null, "CN=Jan Testowy,C=PL", true);

	/**
	 * Writes an A4 document with one paragraph per loop pass, starting a new page after each one;
	 * for pages = 2 the paragraphs read "Strona 1 ..." and "Strona 2 ...". The bytes are complete
	 * only after doc.close flushes the writer into out.
	 */
	static byte[] pdf(int pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document(PageSize.A4);
		PdfWriter.getInstance(doc, out);
		doc.open();
		for (int i = 1; i <= pages; i++) {
			doc.add(new Paragraph("Strona " + i + " dokumentu do podpisu"));
			doc.newPage();
		}
		doc.close();
		return out.toByteArray();
	}

	/**
	 * Signs entirely in memory with the PKI key and certificate. When add is true it uses addSign,
	 * which appends a signature; otherwise it uses sign, which
	 * addSignKeepsTheFirstSignatureAndGetSignaturesListsBoth shows throws IllegalArgumentException
	 * on an already signed PDF.
	 */
	static byte[] sign(byte[] pdf, SigningProperties props, boolean add) throws Exception {
		PdfSigner signer = PdfEngineFactory.getInstance();
		signer.setSignProperties(props);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (add)
			signer.addSign(new ByteArrayInputStream(pdf), pki.cert, pki.key, out);
		else
			signer.sign(new ByteArrayInputStream(pdf), pki.cert, pki.key, out);
		return out.toByteArray();
	}

	@Test
	void signedPdfVerifiesInTheLibraryAndInOpenPdf() throws Exception {
		SigningProperties props = new SigningProperties();
		// The signer declaration is expected to come back from OpenPDF as the PKCS#7 reason.
		props.set(SigningProperties.SIGNER_DECLARATION, "Zatwierdzam");
		byte[] signed = sign(pdf(1), props, false);

		PdfSigner signer = PdfEngineFactory.getInstance();
		// Both calls throw on failure, so reaching the OpenPDF checks means the library accepted
		// the signature.
		signer.validate(new ByteArrayInputStream(signed));
		signer.verify(new ByteArrayInputStream(signed));

		AcroFields fields = new PdfReader(signed).getAcroFields();
		List<String> names = fields.getSignedFieldNames();
		assertEquals(1, names.size());
		// True only when the signed byte range reaches the end of the file, meaning nothing was
		// appended after signing.
		assertTrue(fields.signatureCoversWholeDocument(names.get(0)));
		PdfPKCS7 pk7 = fields.verifySignature(names.get(0));
		assertTrue(pk7.verify());
		assertEquals(pki.cert, pk7.getSigningCertificate());
		assertEquals("Zatwierdzam", pk7.getReason());
	}

	@Test
	void visibleSignatureSitsOnTheChosenPageAndArea() throws Exception {
		SigningProperties props = new SigningProperties();
		// The properties are set by their raw key names; the rectangle is in PDF units with llx
		// 50, lly 60, urx 250, ury 140.
		props.set("pdf.signature.visible", "true");
		props.set("pdf.signature.page.no", "2");
		props.set("pdf.signature.rectangle", new Rectangle(50, 60, 250, 140));
		byte[] signed = sign(pdf(2), props, false);

		AcroFields fields = new PdfReader(signed).getAcroFields();
		String name = fields.getSignedFieldNames().get(0);
		assertTrue(name.startsWith("Signature-"));
		// getFieldPositions yields the page followed by left, bottom, right, top, so the expected
		// array is page 2 and then the rectangle exactly as set, within 0.01.
		assertArrayEquals(new float[] { 2, 50, 60, 250, 140 }, fields.getFieldPositions(name), 0.01f);
		assertTrue(fields.verifySignature(name).verify());
	}

	@Test
	void addSignKeepsTheFirstSignatureAndGetSignaturesListsBoth() throws Exception {
		byte[] once = sign(pdf(1), new SigningProperties(), false);
		// Calling plain sign on a PDF that is already signed is refused; only addSign may add a
		// second signature.
		assertThrows(IllegalArgumentException.class, () -> sign(once, new SigningProperties(), false));
		byte[] twice = sign(once, new SigningProperties(), true);

		AcroFields fields = new PdfReader(twice).getAcroFields();
		assertEquals(2, fields.getSignedFieldNames().size());
		for (String name : fields.getSignedFieldNames())
			assertTrue(fields.verifySignature(name).verify(), name);
		// Two revisions means the second signature went into an incremental update, which is why
		// the first one still verifies.
		assertEquals(2, fields.getTotalRevisions());

		List<SignatureInfo> signatures = PdfEngineFactory.getInstance().getSignatures(new ByteArrayInputStream(twice));
		assertEquals(2, signatures.size());
		for (SignatureInfo s : signatures) {
			assertEquals(pki.cert, s.getCertificate());
			assertNotNull(s.getSigningTime());
		}
		PdfEngineFactory.getInstance().validate(new ByteArrayInputStream(twice));
	}

	@Test
	void ltvVerificationAddsADssWithTheValidationData() throws Exception {
		byte[] signed = sign(pdf(1), new SigningProperties(), false);
		ByteArrayOutputStream ltv = new ByteArrayOutputStream();
		PdfSigner verifier = verifierWithTsa();
		// PADES_LTV verification writes an extended copy to ltv instead of only checking.
		verifier.verify(new ByteArrayInputStream(signed), SignatureLevel.PADES_LTV, ltv);

		PdfReader reader = new PdfReader(ltv.toByteArray());
		// the signature had no time stamp of its own, so a document time stamp follows the DSS
		List<String> names = reader.getAcroFields().getSignedFieldNames();
		assertEquals(2, names.size());
		// Filtering out time-stamp signatures leaves the single signer. After its name is removed,
		// the one name left must belong to the document time stamp.
		List<String> signatureNames = new PadesSigner().getNonTimeStampSignatureNames(reader);
		assertEquals(1, signatureNames.size());
		String name = signatureNames.get(0);
		names.remove(name);
		assertEquals(PdfSignatureTypes.DOCUMENT_TIMESTAMP, reader.getAcroFields().getSignatureDictionary(names.get(0)).get(PdfName.TYPE));
		// The DSS found for this signature must hold the CA root and at least one CRL or OCSP
		// response.
		ValidationData dss = ValidationPolicyChecker.getDSSFromPDF(reader, name);
		assertNotNull(dss);
		assertTrue(dss.getCertList().contains(pki.ca.root()), "DSS certificates: " + dss.getCertList());
		assertTrue(dss.getCrlList().size() + dss.getOcspList().size() > 0);
		// The original signature must still verify after the DSS and the time stamp were appended.
		assertTrue(reader.getAcroFields().verifySignature(name).verify());
		// Running LTV a second time on the extended PDF must not throw; its output is discarded.
		verifier.verify(new ByteArrayInputStream(ltv.toByteArray()), SignatureLevel.PADES_LTV, new ByteArrayOutputStream());
	}

	@Test
	void extendingAPdfThatHasADssKeepsItsEarlierValidationData() throws Exception {
		byte[] signed = sign(pdf(1), new SigningProperties(), false);
		String name = new PdfReader(signed).getAcroFields().getSignedFieldNames().get(0);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		// The map goes from a signature field name to the objects stored as its validation data.
		// The first call stores the CA root; the second, run on the first call's output, stores
		// the end-entity certificate.
		ValidationPolicyChecker.extendSignature(new ByteArrayInputStream(signed), first,
				Map.<String, Collection<Object>>of(name, List.of(pki.ca.root())));
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		ValidationPolicyChecker.extendSignature(new ByteArrayInputStream(first.toByteArray()), second,
				Map.<String, Collection<Object>>of(name, List.of(pki.cert)));

		// Finding both certificates in the final DSS shows that the second extension merged with
		// the existing DSS rather than replacing it.
		List<X509Certificate> certs = ValidationPolicyChecker.getDSSFromPDF(new ByteArrayInputStream(second.toByteArray())).getCertList();
		assertTrue(certs.contains(pki.ca.root()), "DSS certificates: " + certs);
		assertTrue(certs.contains(pki.cert), "DSS certificates: " + certs);
	}

	@Test
	void ltvVerificationOfTwoSignaturesAddsTheValidationDataOfBoth() throws Exception {
		// The inner call produces a one-signature PDF, and the outer addSign appends the second
		// signature.
		byte[] twice = sign(sign(pdf(1), new SigningProperties(), false), new SigningProperties(), true);
		ByteArrayOutputStream ltv = new ByteArrayOutputStream();
		PdfSigner verifier = verifierWithTsa();
		verifier.verify(new ByteArrayInputStream(twice), SignatureLevel.PADES_LTV, ltv);

		PdfReader reader = new PdfReader(ltv.toByteArray());
		List<String> signatureNames = new PadesSigner().getNonTimeStampSignatureNames(reader);
		// Each of the two signer fields must have its own DSS entry and must still verify after
		// the extension.
		assertEquals(2, signatureNames.size());
		for (String name : signatureNames) {
			assertNotNull(ValidationPolicyChecker.getDSSFromPDF(reader, name), name);
			assertTrue(reader.getAcroFields().verifySignature(name).verify(), name);
		}
	}

	/**
	 * Puts the PKI's TSA URL into the verification properties; the LTV tests rely on it for the
	 * document time stamp that follows the DSS.
	 */
	private PdfSigner verifierWithTsa() {
		PdfSigner verifier = PdfEngineFactory.getInstance();
		VerificationProperties props = new VerificationProperties();
		props.set("pl.pelritec.procertum.tst.tsaServerAddress", pki.tsa.url());
		verifier.setVerifyProperties(props);
		return verifier;
	}

	@Test
	void refusesAnythingButAPdf() {
		// Plain text bytes fail the PDF check before any signing happens, with exactly this
		// message.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> sign("to nie jest PDF".getBytes(StandardCharsets.UTF_8), new SigningProperties(), false));
		assertEquals("Unsupported PDF file", e.getMessage());
	}
}
