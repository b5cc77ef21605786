package pl.pelritec.procertum.util.policy;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Checks certificates against a policy's trust trees: the certificate, or a certificate on its
 * certification path, must be a trust point or be signed by one. A policy without trust points
 * for the role accepts any certificate.
 */
public class CertificationPathVerifier {

	private final PolicyConfig policy;

	/**
	 * @param qualified whether the caller verifies in qualified (or test) mode; the trust-tree check
	 *                  is the same in both
	 */
	public CertificationPathVerifier(PolicyConfig policy, boolean qualified) {
		this.policy = policy;
	}

	public void checkTtsCertificateTrustTrees(X509Certificate certificate) throws PolicyException {
		Collection<X509Certificate> trustPoints;
		try {
			trustPoints = policy.getTtsTrustPoints();
		} catch (CodedException | java.security.cert.CertificateException e) {
			throw new PolicyException(e);
		}
		if (!trustPoints.isEmpty() && !chainsTo(certificate, trustPoints)) {
			throw new PolicyException(ErrorCode.TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR,
					certificate.getSubjectX500Principal().getName());
		}
	}

	/** Walks up the certificate's path (from the certificate store), each link checked, to a trust point. */
	private static boolean chainsTo(X509Certificate certificate, Collection<X509Certificate> trustPoints) {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(certificate);
		if (!signedByAny(certificate, trustPoints)) {
			try {
				CertificationPath path = CertificateStoreFactory.getInstance().getCertificationPath(certificate);
				if (path != null) {
					for (X509Certificate c : path.getPath()) {
						if (!c.equals(certificate)) {
							chain.add(c);
						}
					}
				}
			} catch (Exception e) {
				// no path in the certificate store: only the certificate itself is checked
			}
		}
		for (int i = 0; i < chain.size(); i++) {
			if (signedByAny(chain.get(i), trustPoints)) {
				return true;
			}
			if (i + 1 == chain.size() || !issuedBy(chain.get(i), chain.get(i + 1))) {
				return false;
			}
		}
		return false;
	}

	private static boolean issuedBy(X509Certificate certificate, X509Certificate issuer) {
		if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificate.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean signedByAny(X509Certificate certificate, Collection<X509Certificate> trustPoints) {
		for (X509Certificate trustPoint : trustPoints) {
			if (trustPoint.equals(certificate) || issuedBy(certificate, trustPoint)) {
				return true;
			}
		}
		return false;
	}
}
