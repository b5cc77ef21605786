package pl.pelritec.procertum.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import iaik.utils.Util;
import pl.pelritec.procertum.TestPki;
import servers.TestCa;

/** The CRL verifier fetches the CRL named in the certificate's CDP: unrevoked, then revoked. */
class CrlRevocationCheckerTest {

	@RegisterExtension
	static final TestPki pki = new TestPki("CN=CRL Test CA,O=Stand-in,C=PL", null, false);

	@Test
	void unrevokedThenRevoked() throws Exception {
		X509Certificate good = pki.ca.issue("CN=Jan CRL,C=PL", TestCa.newKeyPair().getPublic());
		X509Certificate bad = pki.ca.issue("CN=Zly CRL,C=PL", TestCa.newKeyPair().getPublic());
		pki.ca.revoke(bad);
		CrlVerifier verifier = CrlVerifierProvider.getInstance();
		// the CRL must be issued after this moment (the moment of signature)
		Date signed = new Date(System.currentTimeMillis() - 60_000);
		verifier.resetCRLs();
		assertEquals(RevocationReason.UNREVOKED, verifier.verifyCertificate(Util.convertCertificate(good), signed));
		verifier.resetCRLs();
		assertEquals(RevocationReason.keyCompromise, verifier.verifyCertificate(Util.convertCertificate(bad), signed));
	}
}
