package pl.pelritec.procertum.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import iaik.utils.Util;
import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.ocsp.OcspChecker.OcspStatus;
import servers.TestCa;

/** The OCSP checker asks the responder named in the certificate's AIA: good, then revoked. */
class OcspStatusVerifierTest {

	@RegisterExtension
	static final TestPki pki = new TestPki("CN=OCSP Test CA,O=Stand-in,C=PL", null, false);

	@Test
	void goodThenRevoked() throws Exception {
		X509Certificate cert = pki.ca.issue("CN=Jan OCSP,C=PL", TestCa.newKeyPair().getPublic());
		OcspChecker checker = OcspCheckerFactory.getInstance();
		// the response must be produced after the moment of signature
		Date signed = new Date(System.currentTimeMillis() - 60_000);
		assertEquals(OcspStatus.GOOD, checker.getOCSPStatus(Util.convertCertificate(cert), signed));
		pki.ca.revoke(cert);
		assertEquals(OcspStatus.REVOKED, checker.getOCSPStatus(Util.convertCertificate(cert), signed));
	}

	@Test
	void otherIssuersCertificateIsNotGood() throws Exception {
		TestCa other = new TestCa("CN=Other CA,O=Stand-in,C=PL");
		X509Certificate cert = other.issue("CN=Obcy,C=PL", TestCa.newKeyPair().getPublic());
		OcspChecker checker = OcspCheckerFactory.getInstance();
		try {
			assertEquals(OcspStatus.UNKNOWN, checker.getOCSPStatus(Util.convertCertificate(cert), pki.ocsp.url(), new Date(System.currentTimeMillis() - 60_000)));
		} catch (OcspException e) {
			// no issuer in the store: refused before asking
		}
	}
}
