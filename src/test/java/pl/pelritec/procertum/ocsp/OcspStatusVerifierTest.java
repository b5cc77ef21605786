package pl.pelritec.procertum.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import iaik.utils.Util;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.ocsp.OcspChecker.OcspStatus;
import servers.OcspResponder;
import servers.TestCa;

/** The OCSP checker asks the responder named in the certificate's AIA: good, then revoked. */
class OcspStatusVerifierTest {

	static TestCa ca;
	static OcspResponder ocsp;

	@BeforeAll
	static void start() throws Exception {
		ca = new TestCa("CN=OCSP Test CA,O=Stand-in,C=PL");
		ocsp = OcspResponder.start(ca, 0);
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry("root", ca.root());
		CertificateStoreFactory.getInstance().removeCertificateStore("ROOT");
		CertificateStoreFactory.getInstance().addCertificateStore(ks, "ROOT");
	}

	@AfterAll
	static void stop() {
		ocsp.stop();
	}

	@Test
	void goodThenRevoked() throws Exception {
		X509Certificate cert = ca.issue("CN=Jan OCSP,C=PL", TestCa.newKeyPair().getPublic());
		OcspChecker checker = OcspCheckerFactory.getInstance();
		// the response must be produced after the moment of signature
		Date signed = new Date(System.currentTimeMillis() - 60_000);
		assertEquals(OcspStatus.GOOD, checker.getOCSPStatus(Util.convertCertificate(cert), signed));
		ca.revoke(cert);
		assertEquals(OcspStatus.REVOKED, checker.getOCSPStatus(Util.convertCertificate(cert), signed));
	}

	@Test
	void otherIssuersCertificateIsNotGood() throws Exception {
		TestCa other = new TestCa("CN=Other CA,O=Stand-in,C=PL");
		X509Certificate cert = other.issue("CN=Obcy,C=PL", TestCa.newKeyPair().getPublic());
		OcspChecker checker = OcspCheckerFactory.getInstance();
		try {
			assertEquals(OcspStatus.UNKNOWN, checker.getOCSPStatus(Util.convertCertificate(cert), ocsp.url(), new Date(System.currentTimeMillis() - 60_000)));
		} catch (OcspException e) {
			// no issuer in the store: refused before asking
		}
	}
}
