/*
 * Exercises SignatureService for CAdES signatures over a fixed byte array. It covers implicit and
 * explicit signing, adding a second signer, countersigning, a BES-only format check, and refusal
 * of a mismatched key, a non-DER policy and altered content. Several tests check a signature both
 * with the library's verify and with verifyByBouncyCastle, which verifies each SignerInformation
 * and countersignature independently against certificates embedded in the CMS. The library's
 * verify throws on failure, so finishing without an exception counts as passing. indexOf finds the
 * embedded content so that one bit of it can be flipped.
 */
package pl.pelritec.procertum.signing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.ErrorCode;
import servers.TestCa;

/**
 * CAdES-BES through the library's SignatureService: implicit and explicit signatures with a software
 * RSA key, checked by the library's verify (the default policy asks for OCSP or CRL: the local responders answer)
 * and by Bouncy Castle; a second signer; a countersignature.
 */
class CadesSignTest {

	static final byte[] DATA = "Dokument do podpisu\n".getBytes(StandardCharsets.UTF_8);
	@RegisterExtension
	static final TestPki pki = new TestPki(null, "CN=Jan Testowy,C=PL", false);
	/**
	 * Issued once before all tests by the same CA as pki.cert. It serves as the second signer, as
	 * the countersigner, and as the key that does not match pki.cert.
	 */
	static KeyPair key2;
	static X509Certificate cert2;

	@BeforeAll
	static void setUp() throws Exception {
		key2 = TestCa.newKeyPair();
		cert2 = pki.ca.issue("CN=Anna Druga,C=PL", key2.getPublic());
	}

	static byte[] sign(TaggingMode mode) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SignatureServiceFactory.getInstance().sign(new ByteArrayInputStream(DATA), pki.cert, pki.key, mode, out);
		return out.toByteArray();
	}

	/**
	 * A null document suits implicit signatures whose content is embedded; an explicit signature
	 * needs the original bytes passed in. The report is discarded.
	 */
	static void verifyByLibrary(byte[] signature, byte[] document) throws Exception {
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		SignatureServiceFactory.getInstance().verify(new ByteArrayInputStream(signature),
				document == null ? null : new ByteArrayInputStream(document), SignatureFormat.ES, report);
	}

	/** Verifies every signer (and countersigner) with Bouncy Castle; returns the number of signers. */
	static int verifyByBouncyCastle(CMSSignedData cms) throws Exception {
		// Certificates are looked up in the CMS store by signer id, so each signer's certificate
		// must be embedded; if one is missing, iterator().next() throws.
		Store<X509CertificateHolder> certs = cms.getCertificates();
		int n = 0;
		for (SignerInformation si : cms.getSignerInfos().getSigners()) {
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> c = certs.getMatches(si.getSID());
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c.iterator().next())));
			for (SignerInformation cs : si.getCounterSignatures().getSigners()) {
				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> cc = certs.getMatches(cs.getSID());
				assertTrue(cs.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cc.iterator().next())));
			}
			// Only top-level signers are counted. Countersignatures are verified but not counted,
			// so a countersigned single signature returns 1.
			n++;
		}
		return n;
	}

	@Test
	void implicitSignatureVerifies() throws Exception {
		byte[] sig = sign(TaggingMode.IMPLICIT);
		verifyByLibrary(sig, null);
		CMSSignedData cms = new CMSSignedData(sig);
		// In implicit mode the signed content is DATA itself.
		assertArrayEquals(DATA, (byte[]) cms.getSignedContent().getContent());
		assertEquals(1, verifyByBouncyCastle(cms));
		assertEquals(TaggingMode.IMPLICIT, SignatureServiceFactory.getInstance().getSignatureType(new ByteArrayInputStream(sig)));
	}

	@Test
	void explicitSignatureVerifies() throws Exception {
		byte[] sig = sign(TaggingMode.EXPLICIT);
		verifyByLibrary(sig, DATA);
		// An explicit signature carries no content, so Bouncy Castle needs DATA attached as
		// CMSProcessableByteArray before it can verify.
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DATA), sig);
		assertNull(new CMSSignedData(sig).getSignedContent());
		assertEquals(1, verifyByBouncyCastle(cms));
	}

	@Test
	void explicitSignatureOverOtherDataIsRejected() throws Exception {
		byte[] sig = sign(TaggingMode.EXPLICIT);
		// The same signature checked against different bytes no longer matches its digest, and
		// verify must throw.
		assertThrows(Exception.class, () -> verifyByLibrary(sig, "inny dokument".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void secondSignerIsAdded() throws Exception {
		byte[] sig = sign(TaggingMode.IMPLICIT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// addSign takes the existing signature together with the original data and writes a CMS
		// holding both signers.
		SignatureServiceFactory.getInstance().addSign(new ByteArrayInputStream(sig), new ByteArrayInputStream(DATA), cert2,
				key2.getPrivate(), out);
		byte[] both = out.toByteArray();
		assertEquals(2, verifyByBouncyCastle(new CMSSignedData(both)));
		verifyByLibrary(both, null);
		assertEquals(2, SignatureServiceFactory.getInstance().getSignatures(new ByteArrayInputStream(both)).size());
	}

	@Test
	void counterSignatureIsAdded() throws Exception {
		byte[] sig = sign(TaggingMode.IMPLICIT);
		// The id reported by getSignatures selects the signer that counterSign attaches to.
		String id = SignatureServiceFactory.getInstance().getSignatures(new ByteArrayInputStream(sig)).get(0).getId();
		assertNotNull(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SignatureServiceFactory.getInstance().counterSign(new ByteArrayInputStream(sig), id, cert2, key2.getPrivate(), out);
		CMSSignedData cms = new CMSSignedData(out.toByteArray());
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		assertEquals(1, si.getCounterSignatures().size());
		assertEquals(1, verifyByBouncyCastle(cms));
		verifyByLibrary(out.toByteArray(), null);
	}

	@Test
	void besFormatRefusesASignatureNamingAPolicy() throws Exception {
		SignatureService service = SignatureServiceFactory.getInstance();
		// Restricts verification to BES through a property; the service keeps it for both verify
		// calls below.
		VerificationProperties bes = new VerificationProperties();
		bes.setProperty("pl.pelritec.procertum.etsi.verifySignatureFormat", "BES");
		service.setVerifyProperties(bes);
		// the default signature's policyId carries NULL: no policy, still BES
		service.verify(new ByteArrayInputStream(sign(TaggingMode.IMPLICIT)), null, SignatureFormat.ES, new ByteArrayOutputStream());
		SigningProperties withPolicy = new SigningProperties();
		// Forces a policy id into the signature, which the BES-only service must reject with this
		// specific error code.
		withPolicy.setProperty("pl.pelritec.procertum.etsi.forceAddPolicyId", "true");
		SignatureService signer = SignatureServiceFactory.getInstance();
		signer.setSignProperties(withPolicy);
		ByteArrayOutputStream epes = new ByteArrayOutputStream();
		signer.sign(new ByteArrayInputStream(DATA), pki.cert, pki.key, TaggingMode.IMPLICIT, epes);
		SignatureException2 e = assertThrows(SignatureException2.class, () -> service.verify(
				new ByteArrayInputStream(epes.toByteArray()), null, SignatureFormat.ES, new ByteArrayOutputStream()));
		assertEquals(ErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_BES_SIGNATURE, e.getErrorCode());
	}

	@Test
	void keyOfAnotherCertificateIsRefused() {
		// key2 does not belong to pki.cert, so signing is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> SignatureServiceFactory.getInstance().sign(
				new ByteArrayInputStream(DATA), pki.cert, key2.getPrivate(), TaggingMode.IMPLICIT, new ByteArrayOutputStream()));
	}

	@Test
	void policyThatIsNotDerIsRefused() {
		// Bytes that do not parse as DER are rejected by setSignaturePolicy itself, before any
		// signing.
		assertThrows(SignatureException2.class,
				() -> SignatureServiceFactory.getInstance().setSignaturePolicy("not a policy".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void alteredContentIsRefused() throws Exception {
		byte[] sig = sign(TaggingMode.IMPLICIT);
		byte[] altered = sig.clone();
		// Flips the lowest bit of the first content byte inside the encoded CMS, so "D" (0x44)
		// becomes "E" (0x45) and the content digest no longer matches.
		int at = indexOf(altered, DATA);
		altered[at] ^= 1;
		assertThrows(Exception.class, () -> verifyByLibrary(altered, null));
	}

	/**
	 * Naive search for the first offset where needle occurs. The bound haystack.length -
	 * needle.length keeps haystack[i + j] in range, and no match throws instead of returning -1.
	 */
	static int indexOf(byte[] haystack, byte[] needle) {
		outer: for (int i = 0; i <= haystack.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		throw new IllegalStateException("content not embedded");
	}
}
