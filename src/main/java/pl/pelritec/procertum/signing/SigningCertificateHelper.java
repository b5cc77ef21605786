package pl.pelritec.procertum.signing;

import iaik.cms.SignedDataStream;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.pki.cms.attr.CertInfoRequest;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;

class SigningCertificateHelper {

	private static final Logger logger = LoggerFactory.getLogger(SigningCertificateHelper.class);
	
	/**
	 * Dodaje do podpisu certyfikaty wymagane przez politykę podpisu
	 * 
	 * @param sds SignedDataStream object to which adds certificates
	 * @param signingCertificate certificate for which required certificate path should be added to CMS
	 * @param signPolicy signature policy
	 * @throws CertificateEncodingException when encoding certificate fails
	 */
	static void addMandatedCertificates(SignedDataStream sds, 
			X509Certificate signingCertificate, SignPolicyHash signPolicy) 
			throws CertificateEncodingException, CodedException {		
		
		CertInfoRequest certInfoReq = null;
		// Any null link in this chain, including a null signPolicy, is treated as the policy
		// mandating no certificates.
		try {
			certInfoReq = signPolicy.getSignPolicyInfo()
										.getSignatureValidationPolicy()
										.getCommonRules()
										.getSignerAndVerifierRules()
										.getSignerRules()
										.getMandatedCertificateInfo();
		} catch (NullPointerException e) {
			return;
		}
		
		// 0 adds nothing and 1 adds the signer only. Any other value, including negative ones,
		// adds the full certification path.
		int req = certInfoReq.getCertInfoReq();
		if (0 == req) {
			return;
		}
		if (1 == req) { // signer only
			addCertificateIfMissing(sds, signingCertificate);
		} else { // full certification path
			CertificateStore certStore = CertificateStoreFactory.getInstance();
			// Each path certificate is converted to IAIK form and added unless already present.
			for (java.security.cert.X509Certificate cert : certStore.getCertificationPath(signingCertificate).getPath()) {		
				X509Certificate rCert = new X509Certificate(cert.getEncoded());
				addCertificateIfMissing(sds, rCert); 
			}
		}
	}
	
	/**
	 * add certificate to SignedDataObject if it is not yet there
	 * @param sds SignedDataStream object to which certificate should be added if not yet there
	 * @param certificate certificate to add potentionaly
	 * @throws CertificateEncodingException when encoding certificate fails
	 */
	static void addCertificateIfMissing(SignedDataStream sds, X509Certificate certificate) 
			throws CertificateEncodingException, CodedException {
		
		// Equality is tested with equals, so adding the same certificate twice leaves a single
		// copy.
		X509Certificate[] certs = sds.getX509Certificates();
		boolean isAlreadyPresent = false;
		for (int i = 0; i < certs.length; i++) {
			if (certs[i].equals(certificate))
				isAlreadyPresent = true;
		}
		
		if (!isAlreadyPresent) {
			// Only certificates being added are checked, so ones already in the data are never
			// rejected here.
			CriticalExtensionChecker.checkUnsupportedCriticalExceptions(certificate);
			sds.addCertificates(new X509Certificate[] {certificate} );
		}
	}
	
}
