/*
 * Holds the state and the time-stamp certificate check that signature verifiers share. Subclasses
 * record into the protected fields whether a time stamp was added, the signer's certificate, and
 * gathered certificate, CRL and OCSP values, plus the validation data format and policy. A
 * SignatureChecklist is created per verifier and reached only through getCheckList.
 * verifyTimeStampCertificate turns a policy and a qualified flag into end-entity and CA revocation
 * modes, then asks the shared certification-path verifier to check the time-stamp certificate at a
 * given date, turning every failure into a coded exception.
 */
package pl.pelritec.procertum.signing;

import iaik.cms.CMSSignatureException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.policy.RevocationRequirements;
import pl.pelritec.procertum.util.policy.SignPolicyWrapper;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.verification.CertPathProcessingException;
import pl.pelritec.procertum.verification.CertPathVerifierFactory;
import pl.pelritec.procertum.verification.RevocationCheckMode;

abstract class AbstractSignatureVerifier {

	protected boolean timeStampAdded = false;
	protected X509Certificate signingCertificate = null;
	/**
	 * These lists start empty and are never reassigned here, so subclasses can append without null
	 * checks; the CRL and OCSP lists hold one collection per entry, not flat values.
	 */
	protected List<java.security.cert.X509Certificate> certVals = new ArrayList<java.security.cert.X509Certificate>();
	protected List<Collection<X509CRL>> crlVals = new ArrayList<Collection<X509CRL>>();
	protected List<Collection<OCSPResponse>> ocspVals = new ArrayList<Collection<OCSPResponse>>();
	protected SignatureFormat validationDataFormat = null;
	protected SignPolicyHash signaturePolicy = null;
	/**
	 * Starts false and nothing in this class sets it, so it shows only what a subclass records.
	 */
	protected boolean signingCertificateVerified = false;
	
	/**
	 * Created once per verifier and returned by reference, so callers of getCheckList change this
	 * same instance.
	 */
	private SignatureChecklist checkList = new SignatureChecklist();
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractSignatureVerifier.class);

	/**
	 * Empty in this class: on a verifier that does not override it, the call returns without
	 * checking anything or throwing.
	 */
	public void verify(SignedDataStream signedDataStream, Object contentInfo,
			Object signerInfo, X509Certificate signerCertificate,
			MessageDigest messageDigest) throws CMSSignatureException,
			CodedException {
	}

	/**
	 * Checks the time-stamp authority's certificate path at the given date; apply selects the
	 * qualified variant of the policy's revocation rules. Both the certificate and the policy must
	 * be non-null, while date is passed on unchanged.
	 */
	protected void verifyTimeStampCertificate(java.security.cert.X509Certificate timeStampCert,
			SignPolicyHash signPolicy, boolean apply, Date date)
			throws IOException, CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException {
		if (null == timeStampCert) {
			throw new IllegalArgumentException("'timeStampCert' mustn't be null");
		}
		if (null == signPolicy) {
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		}
		
		try {
			logger.debug("Weryfikacja certyfikatu znacznika czasu (cert: " 
					+ CertificateStrings.getSubjectAndSerialNumberString(timeStampCert) 
					+ "; signaturePolicy: " + signPolicy + "; qualified: " + apply + "; verifyTime: " + date);

			SignPolicyWrapper tmpPolicy = new SignPolicyWrapper(
					signPolicy);
			// Revocation checking is chosen separately for the end certificate and for the CAs
			// above it, both from the TTS rules of the same wrapped policy.
			RevocationCheckMode endRevCheck = RevocationRequirements
					.getApplicableEndEnuRevReqTTS(tmpPolicy, apply);
			RevocationCheckMode caRevCheck = RevocationRequirements
					.getApplicableCAEnuRevReqTTS(tmpPolicy, apply);
			// Any path or revocation failure comes back as CertPathProcessingException; the last
			// argument is passed as null.
			CertPathVerifierFactory.getInstance().verifyCertificationPath(
					timeStampCert, endRevCheck, caRevCheck, date, null);
			
		} catch (CertPathProcessingException e) {
			// Path failures keep their own error code and parameters, wrapped as a signature
			// verification error so they stay distinct from the infrastructure failures below.
			throw new SignatureVerificationException(e, e.getErrorCode(), e.getErrorCodeParams());
		} catch (InvalidKeyException e) {
			// Key, key-store, certificate, signature, provider and algorithm failures all map to
			// EXTERNAL_EXCEPTION, with the class name as the one parameter, e.g.
			// java.security.KeyStoreException.
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SignatureException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchProviderException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	protected SignatureChecklist getCheckList() {
		return checkList;
	}
}
