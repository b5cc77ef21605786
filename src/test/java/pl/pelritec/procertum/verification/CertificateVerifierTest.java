package pl.pelritec.procertum.verification;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.crl.CrlVerifierProvider;
import pl.pelritec.procertum.exception.CodedException;
import servers.TestCa;

/** The certification-path verifier with OCSP and CRL from the local responders: good, revoked, untrusted. */
class CertificateVerifierTest {

	@RegisterExtension
	static final TestPki pki = new TestPki("CN=Path Test CA,O=Stand-in,C=PL", null, false);
	/** The moment checked: OCSP responses and CRLs must be produced after it. */
	static final Date SIGNED = new Date(System.currentTimeMillis() - 60_000);

	@Test
	void goodCertificatePassesEveryCheck() throws Exception {
		X509Certificate cert = pki.ca.issue("CN=Jan Sciezka,C=PL", TestCa.newKeyPair().getPublic());
		CertPathVerifier verifier = CertPathVerifierFactory.getInstance();
		for (RevocationCheckMode mode : RevocationCheckMode.values()) {
			verifier.verifyCertificationPath(cert, mode, RevocationCheckMode.noCheck, SIGNED, null);
		}
	}

	@Test
	void revokedCertificateFailsOcspAndCrl() throws Exception {
		X509Certificate cert = pki.ca.issue("CN=Zly Sciezka,C=PL", TestCa.newKeyPair().getPublic());
		pki.ca.revoke(cert);
		Thread.sleep(2000);
		// checked for a moment after the revocation (and before the responses are produced)
		Date afterRevocation = new Date(System.currentTimeMillis() - 1000);
		CertPathVerifier verifier = CertPathVerifierFactory.getInstance();
		assertThrows(CodedException.class, () -> verifier.verifyCertificationPath(cert, RevocationCheckMode.ocspCheck,
				RevocationCheckMode.noCheck, afterRevocation, null));
		CrlVerifierProvider.getInstance().resetCRLs(); // drop the CRL cached before the revocation
		assertThrows(CodedException.class, () -> verifier.verifyCertificationPath(cert, RevocationCheckMode.clrCheck,
				RevocationCheckMode.noCheck, afterRevocation, null));
		// revoked after the moment of signature: still valid for it
		verifier.verifyCertificationPath(cert, RevocationCheckMode.ocspCheck, RevocationCheckMode.noCheck, SIGNED, null);
		// with no revocation check the path itself is fine
		verifier.verifyCertificationPath(cert, RevocationCheckMode.noCheck, RevocationCheckMode.noCheck, SIGNED, null);
	}

	@Test
	void untrustedRootIsRefused() throws Exception {
		TestCa other = new TestCa("CN=Untrusted CA,O=Stand-in,C=PL");
		X509Certificate cert = other.issue("CN=Obcy,C=PL", TestCa.newKeyPair().getPublic());
		assertThrows(CodedException.class, () -> CertPathVerifierFactory.getInstance().verifyCertificationPath(cert,
				RevocationCheckMode.noCheck, RevocationCheckMode.noCheck, SIGNED, null));
	}

	@Test
	void pathBuiltCompleteFromCollectionPasses() throws Exception {
		X509Certificate cert = pki.ca.issue("CN=Jan Kolekcja,C=PL", TestCa.newKeyPair().getPublic());
		CertificationPath path = new CertificationPath(List.of(cert, pki.ca.root()), true);
		CertPathVerifierFactory.getInstance().verifyCertificationPath(path, RevocationCheckMode.noCheck,
				RevocationCheckMode.noCheck, SIGNED, null);
	}
}
