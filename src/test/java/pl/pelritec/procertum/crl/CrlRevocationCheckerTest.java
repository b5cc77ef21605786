package pl.pelritec.procertum.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import iaik.utils.Util;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import servers.CrlHost;
import servers.TestCa;

/** The CRL verifier fetches the CRL named in the certificate's CDP: unrevoked, then revoked. */
class CrlRevocationCheckerTest {

	static TestCa ca;
	static CrlHost crl;

	@BeforeAll
	static void start() throws Exception {
		ca = new TestCa("CN=CRL Test CA,O=Stand-in,C=PL");
		crl = CrlHost.start(ca, 0);
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry("root", ca.root());
		CertificateStoreFactory.getInstance().removeCertificateStore("ROOT");
		CertificateStoreFactory.getInstance().addCertificateStore(ks, "ROOT");
	}

	@AfterAll
	static void stop() {
		crl.stop();
	}

	@Test
	void unrevokedThenRevoked() throws Exception {
		X509Certificate good = ca.issue("CN=Jan CRL,C=PL", TestCa.newKeyPair().getPublic());
		X509Certificate bad = ca.issue("CN=Zly CRL,C=PL", TestCa.newKeyPair().getPublic());
		ca.revoke(bad);
		CrlVerifier verifier = CrlVerifierProvider.getInstance();
		// the CRL must be issued after this moment (the moment of signature)
		Date signed = new Date(System.currentTimeMillis() - 60_000);
		verifier.resetCRLs();
		assertEquals(RevocationReason.UNREVOKED, verifier.verifyCertificate(Util.convertCertificate(good), signed));
		verifier.resetCRLs();
		assertEquals(RevocationReason.keyCompromise, verifier.verifyCertificate(Util.convertCertificate(bad), signed));
	}
}
