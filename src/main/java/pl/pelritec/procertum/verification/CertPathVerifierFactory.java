/*
 * Returns a new CertificateVerifier on every call; nothing is cached.
 */
package pl.pelritec.procertum.verification;

public class CertPathVerifierFactory {

	public static CertPathVerifier getInstance() {
		return new CertificateVerifier();
	}

}
