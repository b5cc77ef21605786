/*
 * Checks a CAdES signer or counter-signer, and time-stamp tokens, against an ETSI signature policy
 * held in a SignPolicyHash, and stops at the first broken rule by throwing a CodedException
 * subtype that carries an ErrorCode. verifyPolicyCompliance is the entry for a signer. It first
 * rejects policies with fields this code does not handle, then checks the signature type, the
 * mandated signed attributes, the certificate references, the included certificates and finally
 * the signer's trust point. Other static entries check time-stamp tokens, algorithm and key-length
 * constraints along a certification path, and revocation status, either by collecting CRL and OCSP
 * data or by using data the caller supplies. The methods keep no state between calls: they re-read
 * the policy tree on each call and get certification paths from the store returned by
 * CertificateStoreFactory.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.smime.ess.utils.ESSUtil;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.asn12.PolicyOidReader;
import pl.pelritec.pki.signpolicy.SignPolicy;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.pki.signpolicy.SignatureValidationPolicy;
import pl.pelritec.pki.signpolicy.SigningPeriod;
import pl.pelritec.pki.algconstraint.AlgAndLength;
import pl.pelritec.pki.algconstraint.AlgorithmConstraintSet;
import pl.pelritec.pki.algconstraint.AlgorithmConstraints;
import pl.pelritec.pki.commitment.CommitmentRule;
import pl.pelritec.pki.commitment.CommitmentRules;
import pl.pelritec.pki.commitment.SelectedCommitmentTypes;
import pl.pelritec.pki.cms.attr.CertInfoRequest;
import pl.pelritec.pki.cms.attr.CertRefRequest;
import pl.pelritec.pki.cms.attr.SignerRules;
import pl.pelritec.pki.cms.attr.SignerVerifierRules;
import pl.pelritec.pki.cms.attr.VerifierRules;
import pl.pelritec.pki.timestamp.TtsInfo;
import pl.pelritec.pki.cms.signer.SignerRequest;
import pl.pelritec.pki.constraints.AcceptablePolicySet;
import pl.pelritec.pki.constraints.CertificateTrustTree;
import pl.pelritec.pki.constraints.CertificateTrustTrees;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.SigningProperties;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreException;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.verification.CertPathProcessingException;
import pl.pelritec.procertum.verification.CertPathVerifierFactory;
import pl.pelritec.procertum.verification.RevocationCheckMode;
import pl.pelritec.procertum.crl.CrlException;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.ocsp.OcspException;
import pl.pelritec.procertum.timestamp.TimeStampSignerCertificates;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.policy.CertificationPathVerifier;
import pl.pelritec.procertum.util.policy.PolicyException;
import pl.pelritec.procertum.util.policy.PolicyRules;
import pl.pelritec.procertum.util.policy.RevocationRequirements;

/**
 * Weryfikacja zgodności podpisu i znaczników czasu z polityką podpisu.
 */
class SignaturePolicyValidator {
	/** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(TimestampVerifier.class);

    /** obsługiwane atrybuty podpisane wymagane przez politykę */
    static private ObjectID[] SIGNED_ATTR_OIDS_MANDATED = {
        ObjectID.contentType,
        ObjectID.cms_data,
        ObjectID.messageDigest,
        ObjectID.signingTime,
        ObjectID.signingCertificate,
       	SigningCertificateV2.oid,
        ObjectID.contentHint,
        OidRegistry.policyId
    };

    /** obsługiwane atrybuty niepodpisane wymagane od podpisującego */
    private static ObjectID[] UNSIGNED_ATTR_OIDS_MANDATED = {
        ObjectID.timeStampToken
    };

    /** obsługiwane atrybuty niepodpisane wymagane od weryfikującego */
    private static ObjectID[] VERIFIER_UNSIGNED_ATTR_OIDS = {
        ObjectID.timeStampToken
    };

    
	/**
	 * signerInfo is typed Object because it may be a top-level SignerInfo or a CounterSignature,
	 * and the checks below branch on those two types. signatureType uses 1 for implicit and 2 for
	 * explicit, as read by checkExternalSignedData. extraAttributes may supply a signing time that
	 * the signer info lacks.
	 */
	static void verifyPolicyCompliance(SignPolicyHash signPolicyHash, SignedDataStream data, Object signerInfo,
			X509Certificate signingCert, int signatureType,
			SigningProperties signingProperties,
			VerificationProperties verificationProperties,
			Map<ObjectID, Object> extraAttributes) throws CertificateEncodingException, CodedException{

		LOG.info("Sprawdzenie zgodno\u015bci podpisu z polityk\u0105 podpisu");
		try {
			// A PolicyException passes through unchanged, so its error code and field name reach
			// the caller. Any other exception, such as a runtime failure while walking a policy
			// branch that is absent, is wrapped into a new PolicyException.
			checkUnsupportedPolicyFields(signPolicyHash);
		}
		catch(PolicyException e){
			throw e;
		}
		catch(Exception e){
			throw new PolicyException(e);
		}
		// Each check throws on its first failure, so this order decides which error code the
		// caller sees when several rules are broken. The later checks rely on the policy having
		// passed checkUnsupportedPolicyFields, for example trust trees without NameConstraints or
		// PathLenConstraint.
		checkSigningPeriod(signPolicyHash);
		checkExternalSignedData(signPolicyHash, signatureType);
		checkMandatedSignedAttributes(signPolicyHash, signerInfo, signingProperties, verificationProperties, extraAttributes);
		checkNothing(signPolicyHash, signerInfo);
		checkMandatedCertificateRef(signPolicyHash, data, signerInfo, signingProperties, verificationProperties);
		checkMandatedCertificateInfo(signPolicyHash, data, signerInfo);
		checkSigningCertificate(signPolicyHash, signingCert);
		
		LOG.info("Sprawdzenie zgodno\u015bci podpisu z polityk\u0105 podpisu zako\u0144czone");
		
	}
	
	/** Odczytuje okres podpisywania z polityki bez dalszej weryfikacji */
	private static void checkSigningPeriod(SignPolicyHash signPolicyHash) {
		
		// Any level of the policy tree may be missing. The method returns at the first null, so a
		// policy without a signing period passes.
		SignPolicy signPolicyInfo = signPolicyHash.getSignPolicyInfo();
		if (signPolicyInfo == null) {
			return;
		}
		
		SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
		if (signatureValidationPolicy == null) {
			return;
		}
		
		SigningPeriod signingPeriod = signatureValidationPolicy.getSigningPeriod();
		if (signingPeriod == null) {
			return;
		}
		
		signingPeriod.getNotBefore();
		signingPeriod.getNotAfter();
		
	}

    private static void checkUnsupportedPolicyFields(SignPolicyHash signPolicyHash) throws PolicyException  {
		// The top-level SignPolicy is dereferenced without a null test. A NullPointerException
		// from here reaches verifyPolicyCompliance, which wraps it into a PolicyException.
		SignPolicy signPolicyInfo = signPolicyHash.getSignPolicyInfo();
		// A non-null extension block at any level rejects the policy: the policy, the validation
		// policy, the common rules, the signer rules or the verifier rules. Every level reports
		// the same error code and the field name "SignPolExtensions", so the message does not tell
		// the levels apart.
		if (signPolicyInfo.getSignPolExtensions() != null) {
			throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions"); 
		}

		pl.pelritec.pki.signpolicy.SignatureValidationPolicy signatureValidationPolicy 
			= signPolicyInfo.getSignatureValidationPolicy();
		if (signatureValidationPolicy != null) {
			// Fields that this method only reads never cause a rejection here. Several of them are
			// enforced by other checks in this class, such as the mandated certificate info and
			// reference, external signed data, the algorithm constraint set and the signer trust
			// points.
			signatureValidationPolicy.getSigningPeriod();
			if (signatureValidationPolicy.getSignPolExtensions() != null) {
				throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions"); 
			}
			CommitmentRules commitmentRules = signatureValidationPolicy.getCommitmentRules();
			if ((commitmentRules != null) 
					&& (commitmentRules.getCommitmentRules() != null) 
					&& (commitmentRules.getCommitmentRules().size() > 0)) {
				// Commitment rules are accepted in one form only: a single rule whose selected
				// commitment types hold exactly one element, the EMPTY marker, compared by
				// reference. Example: one rule listing EMPTY passes; one rule listing a concrete
				// type, or two rules, throws "CommitmentRules". A null or empty rule list skips
				// the block.
				boolean unsupportedFeatureDetected = true;
				Vector< CommitmentRule > commitmentRulesVector = commitmentRules.getCommitmentRules();
				if (commitmentRulesVector.size() == 1) {
					SelectedCommitmentTypes selCommitmentTypes = commitmentRulesVector.get(0).getSelCommitmentTypes();
					Vector< ? > selectedCommitmentTypes = selCommitmentTypes.getSelectedCommitmentTypes();
					if (selectedCommitmentTypes.size() == 1) {
						if (selectedCommitmentTypes.get(0) == SelectedCommitmentTypes.EMPTY) {
							unsupportedFeatureDetected = false;
						}
					}
				}
				if (unsupportedFeatureDetected) {
					throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
				}
			}
			
			pl.pelritec.pki.signpolicy2.SignPolicy signPolicy = signatureValidationPolicy.getCommonRules();
			if (signPolicy != null) {
				signPolicy.getAlgorithmConstraintSet();
				if (signPolicy.getAttributeTrustCondition() != null) {
					throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AttributeTrustCondition");
				}
				if (signPolicy.getSignPolExtensions() != null) {
					throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
				}
				
				SignerVerifierRules signerAndVerifierRules = signPolicy.getSignerAndVerifierRules();
				if (signerAndVerifierRules != null) {
					SignerRules signerRules = signerAndVerifierRules.getSignerRules();
					if (signerRules != null) {
						if (signerRules.getSignPolExtensions() != null) {
							throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
						}
						signerRules.getMandatedCertificateInfo();
						signerRules.getMandatedCertificateRef();
						signerRules.getExternalSignedData();
						// CollectionUtils.isSubCollection compares cardinalities, so each
						// requested OID must appear in SIGNED_ATTR_OIDS_MANDATED at least as often
						// as it is requested. Example: requesting messageDigest and signingTime
						// passes. Requesting messageDigest twice fails, because the supported list
						// holds it once. Any OID outside the list fails with "MandatedSignedAttr".
						List< ObjectID > requestedSignedAttrOids = signerRules.getMandatedSignedAttr().getObjectsIDs();
						List< ObjectID > handledSignedAttrOids = Arrays.asList(SIGNED_ATTR_OIDS_MANDATED);
						if (!CollectionUtils.isSubCollection(requestedSignedAttrOids, handledSignedAttrOids)) {
							throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "MandatedSignedAttr");
						}
						// The only unsigned attribute the signer may be required to add is the
						// time-stamp token. Any other mandated OID, or a repeated time-stamp OID,
						// rejects the policy with "SignerMandatedUnsignedAttr".
						List< ObjectID > requestedUnsignedAttrOids = signerRules.getMandatedUnsignedAttr().getObjectsIDs();
						List< ObjectID > handledUnsignedAttrOids = Arrays.asList(UNSIGNED_ATTR_OIDS_MANDATED);
						if (!CollectionUtils.isSubCollection(requestedUnsignedAttrOids, handledUnsignedAttrOids)) {
							throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignerMandatedUnsignedAttr");
						}
					}
					VerifierRules verifierRules = signerAndVerifierRules.getVerifierRules();
					if (verifierRules != null) {
						if (verifierRules.getSignPolExtensions() != null) {
							throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
						}
						
						// The same subset rule applies to the verifier's mandated unsigned
						// attributes, checked against VERIFIER_UNSIGNED_ATTR_OIDS and reported as
						// "VerifierMandatedUnsignedAttr".
						List< ObjectID > requestedUnsignedAttrOids = verifierRules.getMandatedUnsignedAttr().getObjectsIDs();
						List< ObjectID > handledUnsignedAttrOids = Arrays.asList(VERIFIER_UNSIGNED_ATTR_OIDS);
						if (!CollectionUtils.isSubCollection(requestedUnsignedAttrOids, handledUnsignedAttrOids)) {
							throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "VerifierMandatedUnsignedAttr");
						}
					}
				}
				
				SignerRequest signingCertTrustCondition = signPolicy.getSigningCertTrustCondition();
				if (signingCertTrustCondition != null) {
					signingCertTrustCondition.getSignerRevReq();
					// A signer trust tree may carry an AcceptablePolicySet, which
					// checkSigningCertTrustPoints enforces later. NameConstraints or
					// PathLenConstraint on any tree rejects the policy. getSignerTrustTrees is
					// dereferenced without a null test, so a trust condition is expected to hold
					// the trust-tree container.
					Vector< CertificateTrustTree > signerTrustTrees = signingCertTrustCondition.getSignerTrustTrees().getCertificateTrustPoints();
					Iterator< CertificateTrustTree > signerTrustTreesIterator = signerTrustTrees.iterator();
					while (signerTrustTreesIterator.hasNext()) {
						CertificateTrustTree certificateTrustTree = signerTrustTreesIterator.next();
						certificateTrustTree.getAcceptablePolicySet();
						if (certificateTrustTree.getNameConstraints() != null) {
							throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "NameConstraints");
						}
						if (certificateTrustTree.getPathLenConstraint() != null) {
							throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "PathLenConstraint");
						}
						certificateTrustTree.getTrustPoint();
					}
				}
				
				TtsInfo ttsInfo = signPolicy.getTimestampTrustCondition();
				if (ttsInfo != null) {
					ttsInfo.getCautionPeriod();
					// For the time-stamping authority, a signature-timestamp delay or TTS name
					// constraints reject the policy.
					if (ttsInfo.getSignatureTimestampDelay() != null) {
						throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignatureTimestampDelay");
					}
					// TTS trust trees are stricter than the signer's: AcceptablePolicySet is
					// rejected as well as NameConstraints and PathLenConstraint. When the
					// container is null, no tree is examined.
					CertificateTrustTrees certificateTrustTrees = ttsInfo.getTTSCertifcateTrustTrees();
					if (certificateTrustTrees != null) {
						Vector< CertificateTrustTree > ttsCertificateTrustTrees = certificateTrustTrees.getCertificateTrustPoints();
						Iterator< CertificateTrustTree > certificateTrustTreesIterator = ttsCertificateTrustTrees.iterator();
						while (certificateTrustTreesIterator.hasNext()) {
							CertificateTrustTree certificateTrustTree = certificateTrustTreesIterator.next();
							AcceptablePolicySet acceptablePolicySet = certificateTrustTree.getAcceptablePolicySet();
							if (acceptablePolicySet != null) {
								throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AcceptablePolicySet");
							}
							if (certificateTrustTree.getNameConstraints() != null) {
								throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "NameConstraints");
							}
							if (certificateTrustTree.getPathLenConstraint() != null) {
								throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "PathLenConstraint");
							}
							certificateTrustTree.getTrustPoint();
						}
					}
					if (ttsInfo.getTTSNameConstraints() != null) {
						throw new PolicyException(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "TTSNameConstraints");
					}
					ttsInfo.getTTSRevReq();
				}
				
			}
		}
    }

    
    /**
     * Sprawdzenie MandatedCertificateInfo
     */
    private static void checkMandatedCertificateInfo(SignPolicyHash signPolicyHash, SignedDataStream signedDataStream, Object signerInfo) 
    throws CertificateEncodingException, CodedException {
    	// The path from the policy down to MandatedCertificateInfo is walked in one expression. A
    	// missing level raises NullPointerException, which is caught and treated as no
    	// requirement, so the check is skipped.
    	CertInfoRequest mandatedCertificateInfo = null;
    	try {
    		mandatedCertificateInfo = signPolicyHash.
    			getSignPolicyInfo().
    			getSignatureValidationPolicy().
    			getCommonRules().
    			getSignerAndVerifierRules().
    			getSignerRules().
    			getMandatedCertificateInfo();
    	}
    	catch (NullPointerException npe) {
    		return;
    	}
    	
    	// NONE means the signer's certificate must not be carried in the signed data. If
    	// CadesUtils finds it by the signer identifier, the check fails with
    	// SIGNED_DATA_EXCEPTION_001. A signerInfo of neither handled type leaves the certificate
    	// null and passes.
    	if (mandatedCertificateInfo.getCertInfoReq() == CertInfoRequest.NONE) {
    		X509Certificate x509Certificate = null;
			if (signerInfo instanceof SignerInfo) {
				x509Certificate = CadesUtils.getCertificate(signedDataStream, ((SignerInfo) signerInfo).getSignerIdentifier());
			} else if (signerInfo instanceof CounterSignature) {
				x509Certificate = CadesUtils.getCertificate(signedDataStream, ((CounterSignature) signerInfo).getSignerIdentifier());	
			}
			if (x509Certificate != null) {
				throw new SignatureException2(ErrorCode.SIGNED_DATA_EXCEPTION_001);
			}
    	}
    	
    	else if (mandatedCertificateInfo.getCertInfoReq() == CertInfoRequest.SIGNERONLY) {
			// For SIGNERONLY, CadesUtils must find the signer certificate by its identifier;
			// otherwise the check fails with SIGNED_DATA_EXCEPTION_002.
			X509Certificate x509Certificate = null;
			if (signerInfo instanceof SignerInfo) {
				x509Certificate = CadesUtils.getCertificate(signedDataStream, ((SignerInfo) signerInfo).getSignerIdentifier());
			} else if (signerInfo instanceof CounterSignature) {
				x509Certificate = CadesUtils.getCertificate(signedDataStream, ((CounterSignature) signerInfo).getSignerIdentifier());	
			}
			if (null == x509Certificate) {
				throw new SignatureException2(ErrorCode.SIGNED_DATA_EXCEPTION_002);
			}
    	}
    	else {
        	// Any other request value demands more than the signer's certificate. The certificate
        	// is first looked up directly in the SignedDataStream, where a CMSException counts as
        	// absence and leads to SIGNED_DATA_EXCEPTION_002.
        	X509Certificate x509Certificate = null;
        	try {
    			if (signerInfo instanceof SignerInfo) {
    				x509Certificate = signedDataStream.getCertificate(((SignerInfo) signerInfo).getSignerIdentifier());
    			} else if (signerInfo instanceof CounterSignature) {
    				x509Certificate = signedDataStream.getCertificate(((CounterSignature) signerInfo).getSignerIdentifier());	
    			}
        	}
        	catch(CMSException cmsee){
        		// brak certyfikatu obsługiwany poniżej
        	}
			if (null == x509Certificate) {
				throw new SignatureException2(ErrorCode.SIGNED_DATA_EXCEPTION_002);
			}
			
			// Pobranie certyfikatów z podpisanych danych
			X509Certificate[] certificates = signedDataStream.getX509Certificates();
			CertificateStore store = CertificateStoreFactory.getInstance();
			try {
				// The store is then asked to build the signer's path from the certificates
				// embedded in the signed data. A CertificateStoreException while building it
				// becomes SIGNED_DATA_EXCEPTION_003. The built path itself is not used further.
				store.getCertificationPath(Arrays.asList(certificates), x509Certificate);
			}
			catch(CertificateStoreException cse){
				throw new SignatureException2(ErrorCode.SIGNED_DATA_EXCEPTION_003);
			}
    	}
    }

    
    /**
     * Sprawdzenie MandatedCertificateRef
     */
    private static void checkMandatedCertificateRef(SignPolicyHash signPolicyHash, SignedDataStream data, Object signerInfo, 
    		SigningProperties signingProperties, VerificationProperties verificationProperties) throws SignatureException2 {
    	// This uses the same pattern as checkMandatedCertificateInfo: a missing level anywhere in
    	// the chain raises NullPointerException, which skips the whole check.
    	CertRefRequest mandatedCertificateRef = null;
    	try {
			mandatedCertificateRef = signPolicyHash.
				getSignPolicyInfo().
				getSignatureValidationPolicy().
				getCommonRules().
				getSignerAndVerifierRules().
				getSignerRules().
				getMandatedCertificateRef();
    	}
    	catch (NullPointerException npe) {
    		return;
    	}
    	// SIGNERONLY needs a signing-certificate attribute, v1 or v2 as found by
    	// getSigningCertificate, holding at least one ESSCertID.
    	if (mandatedCertificateRef.getCertRefReq() == CertRefRequest.SIGNERONLY) {
    		SigningCertificate signingCertificate = getSigningCertificate(signerInfo);
    		if (null == signingCertificate) {
    			// When the attribute is missing, the property
    			// pl.pelritec.procertum.etsi.compatibilityMode lets the check pass.
    			// BooleanUtils.toBoolean treats "true", "yes" and "on" in any case as enabled,
    			// while checkMandatedSignedAttributes accepts only "true".
    			if (verificationProperties != null) {
    				if (BooleanUtils.toBoolean(verificationProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false"))) {
    					return;
    				}
    			}
    			throw new SignatureException2(ErrorCode.SIGNER_INFO_EXCEPTION_001);
    		}
    		ESSCertID[] essCertIDs = signingCertificate.getESSCertIDs();
    		if (essCertIDs.length < 1) {
    			throw new SignatureException2(ErrorCode.SIGNER_INFO_EXCEPTION_002);
    		}
    	}
    	else {
    		// Any other request value needs at least two ESSCertIDs, the signer's entry plus at
    		// least one more. Example: an attribute with a single ESSCertID passes SIGNERONLY but
    		// fails here with SIGNER_INFO_EXCEPTION_003.
    		SigningCertificate signingCertificate = getSigningCertificate(signerInfo);
    		if (null == signingCertificate) {
    			if (verificationProperties != null) {
    				if (BooleanUtils.toBoolean(verificationProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false"))) {
    					return;
    				}
    			}
    			throw new SignatureException2(ErrorCode.SIGNER_INFO_EXCEPTION_001);
    		}
    		ESSCertID[] essCertIDs = signingCertificate.getESSCertIDs();
    		if (essCertIDs.length < 2) {
    			throw new SignatureException2(ErrorCode.SIGNER_INFO_EXCEPTION_003);	
    		}
    	}
    }

    /**
     * Looks for the v1 signing-certificate attribute first and for the v2 one only if v1 is
     * absent. The flag records that v2 was found, so the first attribute value is parsed as
     * SigningCertificateV2, which the return type can hold as a SigningCertificate. Only the first
     * value is decoded. The method returns null when neither attribute exists or signerInfo is of
     * another type.
     */
    private static SigningCertificate getSigningCertificate(Object signerInfo) {
    	SigningCertificate signingCertificate = null;
    	Attribute signingCertificateAttr = null;
    	boolean extracted = false;		
		if (signerInfo instanceof SignerInfo) {
			signingCertificateAttr = ((SignerInfo)signerInfo).getSignedAttribute(ObjectID.signingCertificate);
		} else if (signerInfo instanceof CounterSignature) {
			CounterSignature signerInfo2 = (CounterSignature)signerInfo;
			signingCertificateAttr = (signerInfo2).getSignedAttribute(ObjectID.signingCertificate);
		}
		if (signingCertificateAttr == null) {
			if (signerInfo instanceof SignerInfo) {
				signingCertificateAttr = ((SignerInfo)signerInfo).getSignedAttribute(SigningCertificateV2.oid);
			} else if (signerInfo instanceof CounterSignature) {
				CounterSignature counterSignature = (CounterSignature)signerInfo;
				signingCertificateAttr = (counterSignature).getSignedAttribute(SigningCertificateV2.oid);
			}
			if (signingCertificateAttr != null) { 
				extracted = true;
			}
		}
		
		if (signingCertificateAttr == null) {
			return null;
		}
		
		if (extracted) {
			signingCertificate = new SigningCertificateV2(signingCertificateAttr.getValue()[0]);
		}
		else {
			signingCertificate = new SigningCertificate(signingCertificateAttr.getValue()[0]);
		}
		
		return signingCertificate;
    }
    
    private static void checkNothing(SignPolicyHash signPolicyHash, Object signerInfo) {  
    }

    /**
     * Spawdza wymagania na atrybuty present.
     *
     * @throws SignatureException2
     *          gdy zostaną wykryte nieprawidłowości w zakresie obecności requirements attr.
     */
    private static void checkMandatedSignedAttributes(SignPolicyHash signPolicyHash, Object signerInfo, 
    		SigningProperties signingProperties, VerificationProperties verificationProperties, Map <ObjectID, Object> extraAttributes) 
    		throws SignatureException2 {
    	// The mandated OIDs come from PolicyRules built on the same policy, and each OID is
    	// checked in turn.
    	PolicyRules policyRules = new PolicyRules(signPolicyHash);
        for (ObjectID oid: policyRules.getMandatedSignedAttr()) {
        	// A CMS counter-signature does not carry a content-type attribute, so that requirement
        	// is skipped for counter-signatures.
        	if (signerInfo instanceof CounterSignature && oid.equals(ObjectID.contentType)) {
				continue;
        	}
        	// In compatibility mode, counter-signatures need no signing-certificate attribute.
        	// Here the property must equal "true", ignoring case.
        	if (verificationProperties != null 
        			&& signerInfo instanceof CounterSignature 
        			&& verificationProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false").equalsIgnoreCase("true")
        			&& oid.equals(ObjectID.signingCertificate)) {
				continue;
        	}
        	Object value = null;
        	if (signerInfo instanceof SignerInfo) {
        		value = ((SignerInfo)signerInfo).getSignedAttribute(oid);
        	}
        	else if (signerInfo instanceof CounterSignature) {
        		value = ((CounterSignature)signerInfo).getSignedAttribute(oid);
        	}
        	if (null == value) {
        		// A mandated signing-certificate attribute can be met by any of three attributes,
        		// tried in this order: the experimental issuer-and-serial-number attribute, then
        		// the v2 signing-certificate attribute, then the v1 one.
        		if (oid.equals(ObjectID.signingCertificate)) {
        			if (signerInfo instanceof SignerInfo) {
        				value = ((SignerInfo)signerInfo).getSignedAttribute(OidRegistry.experimentalIssuerAndSerialNumber);
        			}
        			else if (signerInfo instanceof CounterSignature) {
        				value = ((CounterSignature)signerInfo).getSignedAttribute(OidRegistry.experimentalIssuerAndSerialNumber);
        			}
        			if (value == null) {
	        			if (signerInfo instanceof SignerInfo) {
	        				value = ((SignerInfo)signerInfo).getSignedAttribute(SigningCertificateV2.oid);
	        				if (null == value) {
	        					value = ((SignerInfo)signerInfo).getSignedAttribute(SigningCertificate.oid);	
	        				}
	        			}
	        			else if (signerInfo instanceof CounterSignature) {
	        				value = ((CounterSignature)signerInfo).getSignedAttribute(SigningCertificateV2.oid);
	        				if (null == value) {
	        					value = ((CounterSignature)signerInfo).getSignedAttribute(SigningCertificate.oid);
	        				}
	        			}
        			}
        		}
        		
        		// A mandated signing time that is missing from the signer info is accepted when
        		// the caller passes a Date under ObjectID.signingTime in extraAttributes. A value
        		// of any other type is ignored.
        		if (oid.equals(ObjectID.signingTime) && extraAttributes != null) {
            		Object extraAttributeValue = extraAttributes.get(ObjectID.signingTime);
            		if (extraAttributeValue != null && extraAttributeValue instanceof Date) {
            			value = extraAttributeValue;
            		}        			
        		}
        	}
        	
        	// A still-missing value fails with the OID in the error, with two exceptions. A
        	// missing signing-certificate attribute never fails here; its presence is judged in
        	// checkMandatedCertificateRef. And a signed attribute under ObjectID.pkcs7_data waives
        	// every missing attribute.
        	if (null == value && !ObjectID.signingCertificate.equals(oid) && (signerInfo instanceof CounterSignature ? ((CounterSignature)signerInfo).getSignedAttribute(ObjectID.pkcs7_data) : ((SignerInfo)signerInfo).getSignedAttribute(ObjectID.pkcs7_data))==null) {
        		throw new SignatureException2(ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, oid.toString());
        	}
        }
    }        

    /**
     * Sprawdza znacznik czasu.
     */
    static void checkTimeStampToken(SignPolicyHash signPolicyHash, boolean testMode, TimeStampToken timeStampToken)
    throws CertificateEncodingException, CodedException {
    	        
    	// The verifier is built on the policy rules and the testMode flag. The TSA certificate is
    	// taken from the token itself, so a token without an embedded TSA certificate is rejected
    	// as an unsupported feature.
    	CertificationPathVerifier tsaCPathVerifier = new CertificationPathVerifier(new PolicyRules(signPolicyHash), testMode);
        java.security.cert.X509Certificate tsaCert = TimeStampSignerCertificates.getSigningCertificate(timeStampToken);
        
        if (null == tsaCert) {
            throw new CodedException(ErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie s\u0105 obs\u0142ugiwane");
        }
        
        try {
        	// The TSA certificate must satisfy the policy's TTS trust trees. A PolicyException
        	// here is rewrapped as a SignatureVerificationException.
        	tsaCPathVerifier.checkTtsCertificateTrustTrees(tsaCert);
        }
        catch(PolicyException pe){
        	throw new SignatureVerificationException(pe);
        }
        
        // The digest and signature algorithms of the token's signer info are checked against the
        // policy's TSA constraints. Key length is read from the TSA certificate after conversion
        // to the IAIK type.
        AlgorithmID digestAlgorithm = timeStampToken.getSignerInfo().getDigestAlgorithm();
        AlgorithmID signatureAlgorithm = timeStampToken.getSignerInfo().getSignatureAlgorithm();
        checkTsaAlgorithms(
                signPolicyHash,
                digestAlgorithm, 
                signatureAlgorithm, 
                ESSUtil.convertCertificate(tsaCert));
    }

    /**
     * Sprawdza rodzaj podpisu (1 - implicit, 2 - explicit) z ExternalSignedData polityki.
     */
    static void checkExternalSignedData(SignPolicyHash signPolicyHash, int signatureType) throws SignatureException2 {
        // This chain has no null guard, so a policy missing any level up to the signer rules
        // raises NullPointerException to the caller. Only a missing ExternalSignedData value skips
        // the check.
        Boolean externalSignedData = signPolicyHash.
                getSignPolicyInfo().
                getSignatureValidationPolicy().
                getCommonRules().
                getSignerAndVerifierRules().
                getSignerRules().
                getExternalSignedData();
        
        if (null == externalSignedData) {
            return;
        }
        
        // true forbids an implicit signature (type 1); false forbids an explicit one (type 2). Any
        // other signatureType value, such as 0, passes both branches.
        if (true == externalSignedData.booleanValue()) {
            if ( 1 == signatureType) {
                throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_IMPLICIT_SIGNATURE);
            }
        }
        else {
            if (2 == signatureType) {
                throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_EXPLICIT_SIGNATURE);
            }
        }
    }
    

    /**
     * Sprawdza certyfikat podpisujacy
     */
    static void checkSigningCertificate(SignPolicyHash signPolicyHash, X509Certificate signingCert) throws CertificateEncodingException, CodedException {
        	
    	LOG.debug("Sprawdzenie zgodno\u015bci certyfikatu podpisuj\u0105cego z polityk\u0105 podpisu");

        checkSigningCertTrustPoints(signPolicyHash, signingCert);
        
    	LOG.debug("Sprawdzenie zgodno\u015bci certyfikatu podpisuj\u0105cego z polityk\u0105 podpisu zako\u0144czone");


    }

    /**
     * Sprawdza czy sa spelnione wymagana polityki oraz czy certyfikat podpisujacy pochodzi z jednej z dopuzczalnych galezi
     * 
     */
    private static void checkSigningCertTrustPoints(SignPolicyHash signPolicyHash, X509Certificate signingCert) 
    		throws CertificateEncodingException, CodedException {
    	
    	LOG.debug("Weryfikacja zgodno\u015bci CertificateTrustTrees w SigningCertTrustCondition z polityk\u0105 podpisu");

    	SignerRequest signingCertTrustCondition = null;
    	// This chain is also walked without null tests. Only a missing SigningCertTrustCondition
    	// is treated as the policy expressing no trust-point requirement.
    	signingCertTrustCondition = signPolicyHash.
    			getSignPolicyInfo().
    			getSignatureValidationPolicy().
    			getCommonRules().getSigningCertTrustCondition();
    	/* brak signingCertTrustCondition - nie ma wyrażonej żadnej polityki co do certificateTrustPoint */
    	if (signingCertTrustCondition == null) {
    		LOG.debug("W polityce brak informacji o certificateTrustPoint");
    		return;
    	}
    	
    	Vector< CertificateTrustTree > signerTrustTrees = signingCertTrustCondition.getSignerTrustTrees().getCertificateTrustPoints();
    	Iterator< CertificateTrustTree > signerTrustTreesIterator = signerTrustTrees.iterator();
    	
    	boolean certficateInPolicy = false;

    	// The path is built, and checked for unsupported critical extensions, before the test for
    	// an empty trust-tree list. So that check applies even when the policy lists no trust
    	// trees.
    	CertificateStore certStore = CertificateStoreFactory.getInstance();
    	CertificationPath path = null;
    	path = certStore.getCertificationPath(signingCert);
    	CriticalExtensionChecker.checkUnsupportedCriticalExtensions(path.getPath());

    	/* brak signerTrustTrees - nie ma wyrażonej żadnej polityki co do certificateTrustPoint */
    	if (!signerTrustTreesIterator.hasNext()) {
    		LOG.debug("W polityce brak informacji o certificateTrustPoint");
    		return;
    	}

        while (signerTrustTreesIterator.hasNext()) {
    		// A tree applies only when its trust point equals the root of the signer's path. The
    		// first matching tree decides the outcome; later trees are never examined, even if the
    		// first one fails.
    		CertificateTrustTree certificateTrustTree = signerTrustTreesIterator.next();

    		/* punkt zaufania musi być korzeniem ścieżki certyfikacji */
    		if (!certificateTrustTree.getTrustPoint().equals(path.getRootCertificate())) {
    			continue;
    		}

    		AcceptablePolicySet acceptablePolicySet = certificateTrustTree.getAcceptablePolicySet();
    		if (null != acceptablePolicySet) {
    			LOG.debug("Polityka podpisu zawiera AcceptablePolicySet");
    			// With an AcceptablePolicySet, every certificate-policy OID of the signing
    			// certificate must appear in the set, and a null result from PolicyOidReader fails
    			// with CERTIFICATE_DOES_NOT_HAVE_REQUIRED_ATTRIBUTE. Example: certificate policies
    			// {A, B} against a set {A, C}: A is found, B is not, so
    			// UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH is thrown.
    			Vector< String > policiesOID = PolicyOidReader.getPoliciesOID(signingCert);
    			if (null == policiesOID) {
    				throw new SignatureException2(ErrorCode.CERTIFICATE_DOES_NOT_HAVE_REQUIRED_ATTRIBUTE, CertificateStrings.getSubjectAndSerialNumberString(signingCert), "certificationPolicyID");
    			}
    			Iterator< String > policiesOIDIterator = policiesOID.iterator(); 
    			while (policiesOIDIterator.hasNext()) {
    				ObjectID certPolOid = new ObjectID(policiesOIDIterator.next());
    				boolean acceptablePolicyFound = false;
    				List< ObjectID > acceptablePolicyIds = acceptablePolicySet.getCertPolicyIds();
    				for (ObjectID acceptablePolicyId: acceptablePolicyIds) {
    					if (certPolOid.equals(acceptablePolicyId)) {
    						acceptablePolicyFound = true;
    						break;
    					}
    				}
    				if (acceptablePolicyFound == true) {
    					LOG.info("Polityka certyfikacji certyfikatu podpisuj\u0105cego jest zgodna z AcceptablePolicySet polityki podpisu");
    					continue;
    				}
    				else {
    					LOG.error("Polityka certyfikacji certyfikatu podpisuj\u0105cego  nie jest zgodna z AcceptablePolicySet polityki podpisu");
    					throw new SignatureException2(ErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);
    				}
    			}   			
    		}
    		else {
				LOG.debug("Polityka podpisu nie zawiera AcceptablePolicySet");
    		}
    		certficateInPolicy = true;
    		break;
        	
        }

        // Reached with the flag false only when no tree's trust point equals the path root. The
        // signer then lies outside every branch the policy allows.
        if (certficateInPolicy == false) {
        	LOG.error("Certyfikat podpisuj\u0105cego nie jest zgodny z SigningCertTrustCondition polityki podpisu");	
        	throw new SignatureException2(ErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);

        }
        else {
        	LOG.debug("Certyfikat podpisuj\u0105cego jest zgodny z SigningCertTrustCondition polityki podpisu");
        }
    }

    /**
     * Verifies the whole certification path at signingTime. The revocation modes for end-entity
     * and CA certificates are chosen by RevocationRequirements from the policy rules and
     * verifyAttrCert. crls and ocspResponses are outputs owned by the caller. They are refilled
     * with IAIK-decoded objects, one inner collection per collection the verifier produced, in the
     * same order.
     */
    static void collectRevocationData(SignPolicyHash signPolicyHash, CertificationPath certificationPath, Date signingTime, 
    		List <java.security.cert.X509Certificate> ocspCerts,
    		List< Collection< X509CRL > > crls, List< Collection< OCSPResponse > > ocspResponses, boolean verifyAttrCert) throws IOException, CodedException {
    	Collection<OCSPResponse> certOcspResponses = null; 
    	Collection<X509CRL> collectedCrls = null;
    	
        PolicyRules policyRules = new PolicyRules(signPolicyHash);
        RevocationCheckMode endEntityRevCheckMode = RevocationRequirements.getApplicableEndEnuRevReqSigner(policyRules, verifyAttrCert);
    	RevocationCheckMode caCheckMode = RevocationRequirements.getApplicableCAEnuRevReqSigner(policyRules, verifyAttrCert);

    	try {
    		// The output lists are cleared before verification, so earlier contents are always
    		// discarded. Decoding happens after verification, so after an exception the lists may
    		// be empty or only partly filled.
    		crls.clear();
    		ocspResponses.clear();
        	List< Collection< byte[] > > rawOcspResponses = new ArrayList< Collection< byte[] > >();
        	List< Collection< java.security.cert.X509CRL > > crlList = new ArrayList< Collection< java.security.cert.X509CRL > >();
        	
        	pl.pelritec.procertum.verification.CertPathVerifier verifier = CertPathVerifierFactory.getInstance();
    		verifier.verifyCertificationPath(
    				certificationPath,
    				endEntityRevCheckMode,
    				caCheckMode,
    				signingTime,
    				null,
    				ocspCerts,
    				crlList,
    				rawOcspResponses
    				);

    		// Raw OCSP responses are decoded into IAIK OCSPResponse objects. A fresh Vector for
    		// each inner collection keeps the verifier's grouping. Any decoding error aborts with
    		// UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE.
    		Iterator< Collection< byte[] > > it1 = rawOcspResponses.iterator();
    		while (it1.hasNext()) {
    			Collection< byte[] > c1 = it1.next();
    			certOcspResponses = new Vector< OCSPResponse >();
    			Iterator< byte[] > it2 = c1.iterator();
    			while (it2.hasNext()) {
    				try {
    					OCSPResponse ocspResp = new OCSPResponse(it2.next());
    					certOcspResponses.add(ocspResp);
    				} catch (UnknownResponseException ure) {
    					LOG.error("B\u0142\u0105d dekodowania odpowiedzi OCSP (OCSPResponse)", ure);
    					throw new OcspException(ErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
    				} catch (CodingException ce) {
    					LOG.error("B\u0142\u0105d dekodowania odpowiedzi OCSP (OCSPResponse)", ce);
    					throw new OcspException(ErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
    				}
    			}
    			ocspResponses.add(certOcspResponses);
    		}

    		// CRLs from the verifier are re-parsed from their encoding into IAIK X509CRL objects.
    		// A CRLException becomes UNI_CRL_DECODE_ERROR and stops the loop.
    		Iterator< Collection< java.security.cert.X509CRL > > it3 = crlList.iterator();
    		while (it3.hasNext()) {
    			Collection< java.security.cert.X509CRL > c1 = it3.next();
    			collectedCrls = new Vector< X509CRL >();
    			Iterator< java.security.cert.X509CRL > it4 = c1.iterator();
    			while (it4.hasNext()) {
    				try {
    					X509CRL crl = new X509CRL(it4.next().getEncoded());
    					collectedCrls.add(crl);
    				} catch (CRLException crle) {
    					LOG.error("B\u0142\u0105d dekodowania listy CRL", crle);
    					throw new CrlException(ErrorCode.UNI_CRL_DECODE_ERROR);
    				}
    			}
    			crls.add(collectedCrls);
    		}

    	}
    	catch (NoSuchProviderException nspe) {
    		// Provider, algorithm, key and certificate failures all become EXTERNAL_EXCEPTION,
    		// with the exception's class name as the parameter.
    		throw new CodedException(nspe, ErrorCode.EXTERNAL_EXCEPTION, nspe.getClass().getName());
    	}
    	catch (NoSuchAlgorithmException nsae) {
    		throw new CodedException(nsae, ErrorCode.EXTERNAL_EXCEPTION, nsae.getClass().getName());
    	}
    	catch (InvalidKeyException ike) {
    		throw new CodedException(ike, ErrorCode.EXTERNAL_EXCEPTION, ike.getClass().getName());
    	}
    	catch (CertificateException ce) {
    		throw new CodedException(ce, ErrorCode.EXTERNAL_EXCEPTION, ce.getClass().getName());
    	}
    	catch (CertPathProcessingException cppe) {
    		// Path-processing failures keep their own error code and parameters inside a
    		// SignatureVerificationException.
    		throw new SignatureVerificationException(cppe, cppe.getErrorCode(), cppe.getErrorCodeParams());
    	}
    }
	
	/**
	 * Uses the same revocation-mode selection as collectRevocationData. The verifier receives the
	 * certificates, CRLs and raw OCSP responses supplied by the caller, plus both the signing time
	 * and the time-stamp time, instead of lists to fill. Success is simply the absence of an
	 * exception.
	 */
	public static void verifyCertPathOnGivenData(SignPolicyHash signPolicyHash, CertificationPath certPath,
			Date signingTime, Date stampTime, 
			List <java.security.cert.X509Certificate> certs,
			List< java.security.cert.X509CRL > crls,
			List< byte[] > ocspResponses,
			boolean verifyAttrCert
			) throws CodedException {
        PolicyRules policyRules = new PolicyRules(signPolicyHash);
        RevocationCheckMode endEntityCheckMode = RevocationRequirements.getApplicableEndEnuRevReqSigner(policyRules, verifyAttrCert);
    	RevocationCheckMode caCheckMode = RevocationRequirements.getApplicableCAEnuRevReqSigner(policyRules, verifyAttrCert);

    	try {
    		pl.pelritec.procertum.verification.CertPathVerifier verifier = CertPathVerifierFactory.getInstance();
    		verifier.verifyCertificationPathOnGivenData(certPath,
    				endEntityCheckMode,
    				caCheckMode,
    				signingTime,
    				stampTime,
    				null,
    				certs, 
    				crls,
    				ocspResponses);
    	}
    	catch (NoSuchProviderException nspe) {
    		throw new CodedException(nspe, ErrorCode.EXTERNAL_EXCEPTION, nspe.getClass().getName());
    	}
    	catch (NoSuchAlgorithmException nsae) {
    		throw new CodedException(nsae, ErrorCode.EXTERNAL_EXCEPTION, nsae.getClass().getName());
    	}
    	catch (InvalidKeyException ike) {
    		throw new CodedException(ike, ErrorCode.EXTERNAL_EXCEPTION, ike.getClass().getName());
    	}
    	catch (SignatureException se) {
    		// SignatureException and KeyStoreException can also arise on this path, and are mapped
    		// to EXTERNAL_EXCEPTION like the others.
    		throw new CodedException(se, ErrorCode.EXTERNAL_EXCEPTION, se.getClass().getName());
    	}
    	catch (KeyStoreException kse) {
    		throw new CodedException(kse, ErrorCode.EXTERNAL_EXCEPTION, kse.getClass().getName());
    	}    	
    	catch (CertificateException ce) {
    		throw new CodedException(ce, ErrorCode.EXTERNAL_EXCEPTION, ce.getClass().getName());
    	}
    	catch (CertPathProcessingException cppe) {
    		throw new SignatureVerificationException(cppe, cppe.getErrorCode(), cppe.getErrorCodeParams());	   		
    	}
	}

	/**
	 * Sprawdza algorytmy skrótu i podpisu oraz minimalną długość klucza RSA względem ograniczeń polityki.
	 */
	private static void checkAlgorithmConstraints(
			AlgorithmConstraints algorithmConstraints, 
			AlgorithmID digestAlgorithm, 
			AlgorithmID signatureAlgorithm,
			X509Certificate cert) throws CodedException {
		// A category with no constraints in the policy accepts every algorithm and key length.
		if (algorithmConstraints == null) {
			return;
		}
		
		// The digest algorithm must have an entry, matched by OID only. A null digest, as passed
		// by checkEeAlgorithms and checkCaAlgorithms, skips this test, and a minimum length on a
		// digest entry is not read.
		if (digestAlgorithm != null) {
			AlgAndLength algAndLength = findAlgorithmConstraint(algorithmConstraints, digestAlgorithm);
			if (algAndLength == null) {
				throw new CodedException(pl.pelritec.procertum.exception.ErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, digestAlgorithm.toString());
			}
		}
		if (signatureAlgorithm != null) {
			AlgAndLength algAndLength = findAlgorithmConstraint(algorithmConstraints, signatureAlgorithm);
			if (algAndLength == null) {
				throw new CodedException(pl.pelritec.procertum.exception.ErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, signatureAlgorithm.toString());
			}
			// A minimum key length on the signature algorithm's entry is enforced only for RSA
			// keys; any other key type under such a minimum is rejected. Example: with a minimum
			// of 2048, a 1024-bit modulus fails because 1024 < 2048, with "RSA 1024b" in the
			// error; a 2048-bit modulus passes.
			BigInteger minKeyLength = algAndLength.getMinKeyLength();
			if (minKeyLength != null) {
				PublicKey publicKey = cert.getPublicKey();
				if (!(publicKey instanceof RSAPublicKey)) {
					throw new CodedException(pl.pelritec.procertum.exception.ErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, publicKey.getAlgorithm());
				}
				BigInteger modulus = ((RSAPublicKey)publicKey).getModulus();
				if (modulus.bitLength() < minKeyLength.intValue()) {
					throw new CodedException(pl.pelritec.procertum.exception.ErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, publicKey.getAlgorithm() + " " + modulus.bitLength() + "b");
				}
			}
		}
	}

	/**
	 * Zwraca zbiór ograniczeń algorytmów z polityki lub null, gdy go brak.
	 */
	private static AlgorithmConstraintSet getAlgorithmConstraintSet(SignPolicyHash signPolicyHash) {
		// Walks the policy info, the validation policy and the common rules, with a null test at
		// each level. A null return tells the callers to skip their algorithm check.
		AlgorithmConstraintSet algorithmConstraintSet = null;
		SignPolicy sp = signPolicyHash.getSignPolicyInfo();
		if (sp != null) {
			SignatureValidationPolicy svp = sp.getSignatureValidationPolicy();
			if (svp != null) {
				pl.pelritec.pki.signpolicy2.SignPolicy signPolicy = svp.getCommonRules();
				if (signPolicy != null) {
					algorithmConstraintSet = signPolicy.getAlgorithmConstraintSet();
				}
			}
		}
		return algorithmConstraintSet;
	}


	/**
     * Sprawdza algorytmy na znaczniku czasu.
	 * Algorytmy muszę być na liście dozwolonych, na znaczniku czasu nie mogą być niedozwolone algorytmy.
	 */
	public static void checkTsaAlgorithms(
			SignPolicyHash signPolicyHash, 
			AlgorithmID digestAlgorithm, 
			AlgorithmID signatureAlgorithm,
			X509Certificate tsaCert) throws CodedException {
		// Uses the TSA category of the constraint set. The key length is taken from tsaCert.
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(signPolicyHash);
		if (algorithmConstraintSet != null) {
			AlgorithmConstraints algConstraints = algorithmConstraintSet.getTSACertAlgorithmConstraints();
			checkAlgorithmConstraints(algConstraints, digestAlgorithm, signatureAlgorithm, tsaCert);
		}
	}

	/**
	 * Works like checkTsaAlgorithms but uses the signer category. The certificate supplies the key
	 * whose RSA modulus length is compared with the policy minimum.
	 */
	public static void checkSignerAlgorithms(
			SignPolicyHash signPolicyHash, 
			AlgorithmID digestAlgorithm, 
			AlgorithmID signatureAlgorithm,
			X509Certificate certificate) throws CodedException {
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(signPolicyHash);
		if (algorithmConstraintSet != null) {
			AlgorithmConstraints algAlgorithmConstraints = algorithmConstraintSet.getSignerAlgorithmConstraints();
			checkAlgorithmConstraints(algAlgorithmConstraints, digestAlgorithm, signatureAlgorithm, certificate);
		}
	}

	/**
     * Sprawdza wszystkie algorytmy na ścieżce certyfikacji.
	 * Algorytmy muszę być na liście dozwolonych, żaden z niedozwolonych nie może wystąpić na ścieżce.
	 */
	@SuppressWarnings("unchecked")
	public static void checkCertPathAlgorithms(
			SignPolicyHash signPolicyHash, 
			AlgorithmID digestAlgorithm, 
			AlgorithmID signatureAlgorithm,
			X509Certificate cert) throws CertificateEncodingException, CodedException {

		// The signature's own digest and signature algorithms are checked first, against the
		// signer constraints.
		checkSignerAlgorithms(signPolicyHash, digestAlgorithm, signatureAlgorithm, cert);

		CertificateStore certificateStore = CertificateStoreFactory.getInstance();
		// The path from the store holds the signing certificate at index 0 and its issuer at index
		// 1, so it must contain at least two certificates.
		pl.pelritec.procertum.certificatestore.CertificationPath certPath = certificateStore.getCertificationPath(cert);

		Vector< java.security.cert.X509Certificate> path = certPath.getPath();
		// The signing certificate's signature algorithm is checked under the EE constraints. Key
		// length comes from the issuer certificate, whose key produced that signature.
		java.security.cert.X509Certificate optrootCert = path.get(1);
		checkEeAlgorithms(signPolicyHash, cert.getSignatureAlgorithm(), ESSUtil.convertCertificate(optrootCert));

		// After both removals, the loop walks the CA certificates from the one above the issuer up
		// to the root. Each certificate's key length is checked together with the signature
		// algorithm of the certificate it issued.
		path.remove(0); // signing cert
		path.remove(0); // wystawca certyfikatu podpisującego, sprawdzony wyżej
		ListIterator< java.security.cert.X509Certificate> it = path.listIterator();
		// Example with path [EE, CA1, CA2, Root]: after removal the list is [CA2, Root]. On the
		// first pass nextCert is CA2 and previousIndex is 0, so prevCert is optrootCert (CA1), and
		// CA1's signature algorithm is checked with CA2's key. On the second pass nextCert is
		// Root, prevCert is CA2, and the check uses Root's key. The root's self-signature is not
		// checked.
		while (it.hasNext()) {
			java.security.cert.X509Certificate nextCert = it.next();
			java.security.cert.X509Certificate prevCert = null;
			int prevCertIndex = it.previousIndex();

			if (prevCertIndex > 0) {
				prevCert = path.get(prevCertIndex - 1);
			}
			else {
				prevCert = optrootCert;
			}
			AlgorithmID prevSignatureAlgorithm = ESSUtil.convertCertificate(prevCert).getSignatureAlgorithm();
			X509Certificate iaikNextCert = ESSUtil.convertCertificate(nextCert);
			checkCaAlgorithms(signPolicyHash, prevSignatureAlgorithm, iaikNextCert);
		}

		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(signPolicyHash);
		if (algorithmConstraintSet != null) {
			AlgorithmConstraints algAlgorithmConstraints = algorithmConstraintSet.getSignerAlgorithmConstraints();
			checkAlgorithmConstraints(algAlgorithmConstraints, digestAlgorithm, signatureAlgorithm, cert);
		}
	}

	/**
	 * Checks only the signature algorithm and key length, under the EE constraints.
	 * checkCertPathAlgorithms passes the issuer certificate here, so the key length is the
	 * issuer's.
	 */
	public static void checkEeAlgorithms(
			SignPolicyHash signPolicyHash, 
			AlgorithmID signatureAlgorithm,
			X509Certificate signingCert) throws CodedException {
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(signPolicyHash);
		if (algorithmConstraintSet != null) {
			AlgorithmConstraints algAlgorithmConstraints = algorithmConstraintSet.getEECertAlgorithmConstraints();
			checkAlgorithmConstraints(algAlgorithmConstraints, null, signatureAlgorithm, signingCert);
		}
	}

	/**
	 * Same as checkEeAlgorithms, but under the CA constraints, with caCert supplying the key of
	 * the certificate that made the checked signature.
	 */
	public static void checkCaAlgorithms(
			SignPolicyHash signPolicyHash, 
			AlgorithmID signatureAlgorithm,
			X509Certificate caCert) throws CodedException {
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(signPolicyHash);
		if (algorithmConstraintSet != null) {
			AlgorithmConstraints algAlgorithmConstraints = algorithmConstraintSet.getCACertAlgorithmConstraints();
			checkAlgorithmConstraints(algAlgorithmConstraints, null, signatureAlgorithm, caCert);
		}
	}

	/**
	 * Wyszukuje ograniczenie na dam algorytm.
	 */
	private static AlgAndLength findAlgorithmConstraint(AlgorithmConstraints algorithmConstraints, AlgorithmID algorithmID) {
		
		// Scans the list in order and returns the first entry whose OID equals the algorithm's
		// OID; the AlgorithmID parameters are ignored. A null result means the policy does not
		// allow the algorithm.
		List< AlgAndLength > algAndLengthCollection = algorithmConstraints.getAlgorithmConstraints();
		Iterator< AlgAndLength > algAndLengthIterator = algAndLengthCollection.iterator();
		while (algAndLengthIterator.hasNext()) {
			AlgAndLength algAndLength = algAndLengthIterator.next();
			ObjectID algParamsOID = algAndLength.getAlgID();
			if (algorithmID.getAlgorithm().equals(algParamsOID)) {
				return algAndLength;
			}
		}
		return null;
	}


}
