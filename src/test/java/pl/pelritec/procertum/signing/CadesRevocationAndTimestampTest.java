/*
 * Signs a fixed byte array through SignatureService with key pairs freshly issued by the TestPki
 * CA, optionally under a signature policy loaded from the class path. It then verifies through the
 * same service, which reaches the local CA, OCSP, CRL and TSA. The TSA address is a system
 * property set before all tests and cleared after them. One test reads the time-stamp token out of
 * the CMS with Bouncy Castle, one extends to two long formats, and one revokes a certificate
 * between two verifications.
 */
package pl.pelritec.procertum.signing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.exception.CodedException;
import servers.TestCa;
import servers.TsaServer;

/**
 * CAdES with the local services: CAdES-T under the shipped policy/cades_t.spol carries a token from
 * the local TSA (a known TSA: in the certificate store); verification checks the signer with OCSP/CRL
 * from the local responders and refuses a revoked one; verification extends CAdES-T up to ES-X-Long type 1 and 2.
 */
class CadesRevocationAndTimestampTest {

	static final byte[] DATA = "Dokument z uslugami\n".getBytes(StandardCharsets.UTF_8);
	@RegisterExtension
	static final TestPki pki = new TestPki("CN=Services Test CA,O=Stand-in,C=PL", null, true);

	/**
	 * Set once for the whole class, before any test signs.
	 */
	@BeforeAll
	static void start() {
		System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", pki.tsa.url());
	}

	@AfterAll
	static void stop() {
		// Cleared so the property does not carry into later test classes running in the same JVM.
		System.clearProperty("pl.pelritec.procertum.tst.tsaServerAddress");
	}

	/**
	 * With a null policy the service defaults apply; otherwise the resource is read through the
	 * class loader and closed once setSignaturePolicy has consumed it. The signature is implicit,
	 * so DATA is embedded and verification needs no separate document.
	 */
	static byte[] sign(KeyPair key, X509Certificate cert, String policy) throws Exception {
		SignatureService service = SignatureServiceFactory.getInstance();
		if (policy != null) {
			try (InputStream in = CadesRevocationAndTimestampTest.class.getClassLoader().getResourceAsStream(policy)) {
				service.setSignaturePolicy(in);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		service.sign(new ByteArrayInputStream(DATA), cert, key.getPrivate(), TaggingMode.IMPLICIT, out);
		return out.toByteArray();
	}

	/**
	 * The null document relies on the content being embedded in the implicit signature. A failed
	 * check throws, which verificationChecksRevocation expects as CodedException.
	 */
	static void verify(byte[] sig) throws Exception {
		SignatureServiceFactory.getInstance().verify(new ByteArrayInputStream(sig), null, SignatureFormat.ES,
				new ByteArrayOutputStream());
	}

	@Test
	void cadesTCarriesTokenFromLocalTsa() throws Exception {
		KeyPair key = TestCa.newKeyPair();
		X509Certificate cert = pki.ca.issue("CN=Jan Znacznik,C=PL", key.getPublic());
		byte[] sig = sign(key, cert, "policy/cades_t.spol");
		CMSSignedData cms = new CMSSignedData(sig);
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		// The signature time-stamp token sits among the signer's unsigned attributes, since it is
		// added after the signature value exists.
		Attribute attr = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		assertNotNull(attr, "signature time-stamp token");
		// The first attribute value is a ContentInfo wrapping the token. validate checks it
		// against the local TSA certificate, and the token's policy OID must equal the one the TSA
		// issues under.
		TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(ASN1Sequence.getInstance(attr.getAttrValues().getObjectAt(0))));
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(pki.tsa.certificate()));
		assertEquals(TsaServer.POLICY, token.getTimeStampInfo().getPolicy().getId());
		SignatureServiceFactory.getInstance().verify(new ByteArrayInputStream(sig), null, SignatureFormat.ES_T,
				new ByteArrayOutputStream());
	}

	/** Verification up to ES-X-Long type 1 and 2 adds the refs, the ESC or CertCRL time-stamp and the values. */
	@Test
	void cadesTIsExtendedToEsXLongType1And2() throws Exception {
		KeyPair key = TestCa.newKeyPair();
		X509Certificate cert = pki.ca.issue("CN=Jan Rozszerzony,C=PL", key.getPublic());
		byte[] sig = sign(key, cert, "policy/cades_t.spol");
		// Each format verifies the same input signature and writes the extended result; isAtLeast
		// then checks that output against the format being requested.
		for (SignatureFormat format : new SignatureFormat[] { SignatureFormat.ES_X_LONG_TYPE_1, SignatureFormat.ES_X_LONG_TYPE_2 }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			SignatureServiceFactory.getInstance().verify(new ByteArrayInputStream(sig), null, format, out);
			assertTrue(format.isAtLeast(new ByteArrayInputStream(out.toByteArray()), 0), format.toString());
		}
	}

	@Test
	void verificationChecksRevocation() throws Exception {
		KeyPair key = TestCa.newKeyPair();
		X509Certificate cert = pki.ca.issue("CN=Jan Status,C=PL", key.getPublic());
		byte[] sig = sign(key, cert, null);
		// The same bytes first pass and then fail once the certificate is revoked, so the status
		// is fetched at verification time rather than taken from the signature.
		verify(sig);
		pki.ca.revoke(cert);
		assertThrows(CodedException.class, () -> verify(sig));
	}
}
