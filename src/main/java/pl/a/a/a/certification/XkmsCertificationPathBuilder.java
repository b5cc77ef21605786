package pl.a.a.a.certification;

import iaik.asn1.ObjectID;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.asn12.PolicyOidReader;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.util.certpolicies.CertPolicyChecker;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.xkms.verification.CertificateVerificationResult;
import pl.pelritec.xkms.verification.XkmsCertificateVerifier;

/**
 * Default implementation of {@link CertificationPathSource} using XKMS as 
 * a main certification path generator. 
 */
public class XkmsCertificationPathBuilder implements CertificationPathSource {

	Logger logger = LoggerFactory.getLogger(getClass());
	
	public static final String url = "https://xkms.example/ValidationGateway/xkms-proxy";
	private CertificateStore certStoreManager = CertificateStoreFactory.getInstance();

	/**
	 * Method will try to build certification path for specified certificate object. First, it will check if
	 * parent certificates can be found in global trusted key stores. If not, then it will try to buld 
	 * certification path using certification path generator, such as {@link XkmsCertificateVerifier}.
	 * In some cases certification path may be present in certificate (as list of certificates). In such case,
	 * you can use {@link #getCertificationPath(X509Certificate, List)} method.
	 */
	@Override
	public CertificationPath getCertificationPath(X509Certificate certificate) {
		return getCertificationPath(certificate,url);
	}

	@Override
	public CertificationPath getCertificationPath(X509Certificate certificate,String url) {
		return getCertificationPath(certificate,url, null);
	}
	
	/**
	 * Same as {@link #getCertificationPath(X509Certificate)}, but additionally wil add certificates
	 * from {@code pathsFromCert} parameter to global trusted key store. {@code pathsFromCert} parameter
	 * simply is list of possible certification paths buit for every certificate.
	 */
	@Override
	public CertificationPath getCertificationPath(X509Certificate certificate, List<CertificationPath> pathsFromCert) {
		return getCertificationPath(certificate,url, pathsFromCert);
	}

	@Override
	public CertificationPath getCertificationPath(X509Certificate certificate, String url, List<CertificationPath> pathsFromCert) {
		if (certificate == null) {
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		CertificateVerificationResult verificationResult = null;
		CertificationPath missingCertPath = null;

		System.setProperty("pl.pelritec.procertum.certificatestoremanager.enableAdditionalKeyStores", "true");
		try {
			certStoreManager.reset();
		} catch (CodedException e) {
			String message = "Exception while resetting Certificate Store Manager: " + e;
			logger.info(message);
		}

		if (!CollectionUtils.isEmpty(pathsFromCert)) {
			addCertificatesFromPaths(pathsFromCert);
		}
		addCertificatePolicies(certificate);

		try {
			certStoreManager.getCertificationPath(certificate);
		} catch (CodedException e1) {
			logger.trace("Connecting to XKMS: {}", url);
			verificationResult = new XkmsCertificateVerifier().verifyCertificateXKMS(certificate, url);
			if (verificationResult != null) {
				List<X509Certificate> missingCerts = findMissingCertificates(verificationResult, certificate);
				addCertificatesFromResult(verificationResult);
				missingCertPath = missingCerts.isEmpty() ? null : new CertificationPath(missingCerts, verificationResult.isIsQualified());
			}
		}

		return missingCertPath;
	}

	private void addCertificatesFromPaths(List<CertificationPath> pathsFromCert) {
		for (CertificationPath path : pathsFromCert) {
			addCertificatesToStore(path.getX509CertificateList(), path.isQualified());
		}
	}

	private void addCertificatesFromResult(CertificateVerificationResult verificationResult) {
		if (!CollectionUtils.isEmpty(verificationResult.getCerts())) {
			addCertificatesToStore(verificationResult.getCerts(), verificationResult.isIsQualified());
		}
	}

	private void addCertificatesToStore(List<X509Certificate> x509CertificateList, boolean isQcaCertificationPath) {
		KeyStore trustedKeystore = isQcaCertificationPath ? certStoreManager.getCertificateStore("XKMS-QCA") : certStoreManager
				.getCertificateStore("XKMS-CA");
		for (X509Certificate x509Certificate : x509CertificateList) {
			try {
				trustedKeystore.setCertificateEntry(CertificateStrings.getSubjectFriendlyName(x509Certificate), x509Certificate);
				addCertificatePolicies(x509Certificate);
			} catch (KeyStoreException e) {
				logger.error("Exception while adding certificate to trusted keystore: " + e);
			}
		}
	}

	private void addCertificatePolicies(X509Certificate x509Certificate) {
		Set<String> policySet = CertPolicyChecker.getDefaultPolicySet();
		addAllIfNotEmpty(policySet, x509Certificate.getCriticalExtensionOIDs());
		try {
			addAllIfNotEmpty(policySet, getPolicyOids(CertificateConverter.convert(x509Certificate)));
		} catch (CertificateException e) {
			logger.error("Error while converting certificate: " + e);
		}
	}

	private void addAllIfNotEmpty(Set<String> stringSet, Collection<String> stringCollection) {
		// A null set (no policies configured) means policy checks are off: nothing to add.
		if (stringSet != null && !CollectionUtils.isEmpty(stringCollection)) {
			stringSet.addAll(stringCollection);
		}
	}

	private List<X509Certificate> findMissingCertificates(CertificateVerificationResult verificationResult, X509Certificate cert) {
		List<X509Certificate> missingCertificates = new ArrayList<X509Certificate>();
		if (verificationResult != null && verificationResult.getCerts() != null && cert != null) {
			for (X509Certificate x509Cert : verificationResult.getCerts()) {
				try {
					if (!x509Cert.getPublicKey().equals(cert.getPublicKey()) && !certStoreManager.findCertificate(x509Cert)) {
						missingCertificates.add(x509Cert);
					}
				} catch (CodedException e) {
					logger.error("Exception while finding certificate: " + e);
				}
			}
		}
		return missingCertificates;
	}

	private List<String> getPolicyOids(iaik.x509.X509Certificate certificate) {
		List<String> policyOids = PolicyOidReader.getPoliciesOID(certificate);
		if (policyOids == null) {
			policyOids = new ArrayList<String>();
		}
		if (policyOids.isEmpty()) {
			policyOids.add(ObjectID.anyPolicy.getID());
		}
		return policyOids;
	}
}
