/*
 * Runs the policy-driven stage of verifying one CMS signer or counter-signer, after the inherited
 * cryptographic check has succeeded. verify continues only when the checklist shows integrity
 * succeeded, then checks the signer certificate and picks a signature policy. The policy comes
 * from the signer's policyId attribute (fetched through a static hash-keyed cache or by download)
 * or from a default BES policy file. The signed and unsigned attributes, policy compliance,
 * mandated unsigned attributes, and the certificate's revocation status and caution period are
 * then checked, marking checklist tasks in a fixed order. Helper methods pick earliest, latest or
 * next time-stamp tokens by their generation time.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Name;
import iaik.cms.CMSParsingException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import etsi.policy.asn1.SigPolicyQualifierInfo;
import etsi.policy.asn1.SignaturePolicyId;
import pl.pelritec.signature.EssCertificates;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.pki.timestamp.DeltaTime;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.UnsupportedAttributeException;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;
import pl.pelritec.procertum.util.http.HttpUtils;
import pl.pelritec.procertum.util.policy.PolicyHashValidator;
import pl.pelritec.procertum.util.policy.RevocationRequirements;
import pl.pelritec.procertum.util.policy.SignaturePolicyReader;

/**
 * Subclass of CmsSignatureVerifier that adds ETSI policy checks on top of the inherited
 * verification, sharing inherited state such as signaturePolicy, signingCertificateVerified,
 * timeStampAdded and the certVals, crlVals and ocspVals collections.
 */
class SignatureVerifier extends CmsSignatureVerifier {

	private static final Logger LOG = LoggerFactory.getLogger(SignatureVerifier.class);

	/**
	 * Static, so every verifier instance shares it. downloadSignaturePolicy stores entries under
	 * the hex of the hash the loaded policy reports, and getSignaturePolicy reads them under the
	 * hex of the hash in the signer's policyId attribute, so a hit needs both to give the same hex
	 * string.
	 */
	protected static Map<String, SignPolicyHash> policyCache = new HashMap<>();

	/**
	 * The constructor replaces this default with the caller's properties, which select the BES or
	 * EPES mode and are passed on to policy compliance and timestamping.
	 */
	protected VerificationProperties verifyProperties = new VerificationProperties();

	/**
	 * Store instance taken from the factory when the verifier is created; the methods below call
	 * the factory directly when they build paths.
	 */
	protected CertificateStore csm = CertificateStoreFactory.getInstance();

	/**
	 * isQualified decides, in verify and in nested counter-signature handling, between requiring a
	 * qualified certification path and only requiring digital-signature key usage plus a buildable
	 * path.
	 */
	public SignatureVerifier(boolean isQualified, VerificationProperties verifyProperties) {
		verifyQualified = isQualified;
		this.verifyProperties = verifyProperties;
		this.validationDataFormat = SignatureFormat.ES;
	}

	/**
	 * Sprawdza różne parametry podpisu.
	 * Sprawdza parametry takie jak odniesienia do polityki podpisu lub odniesienia do certyfikatu podpisującego.
	 */
	@Override
	@SneakyThrows
	public void verify(SignedDataStream signedDataObj, Object signerObj, Object verifyTimeObj,
			X509Certificate signerCertificate, MessageDigest attrsDigestAlgorithm) throws CodedException {
		// A failure from the inherited verification is held here rather than thrown, because the
		// checklist decides whether this stage may go on.
		CodedException storedEx = null;
		try {
			// Every exception type is caught, so a failure here never skips the checklist test
			// below.
			super.verify(signedDataObj, signerObj, verifyTimeObj, signerCertificate, attrsDigestAlgorithm);
		} catch (CodedException e) {
			storedEx = e;
		} catch (Exception e) {
			// Wrapping non-coded exceptions lets the single rethrow below use one exception type.
			storedEx = new CodedException(e);
		}
		try {
			// require throws when integrity did not succeed; the held exception is then rethrown,
			// or a RuntimeException if none was recorded. When integrity succeeded, any held
			// exception is dropped and verification continues.
			this.getCheckList().require(TaskStatus.SUCCEEDED, SignatureVerificationStep.INTEGRITY_VERIFICATION);
		} catch (TaskCheckException e) {
			if (null == storedEx) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			} else {
				throw storedEx;
			}
		}

		// The three later stages are registered before any of them runs; each is set to SUCCEEDED
		// only after its own work returns, so a throw leaves it and all later ones unmarked.
		getCheckList().putTasks(SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
				SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING,
				SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION);

		// Checking qualified path for verificating person's certificate
		if (verifyQualified) {
			// Qualified mode relies only on checkIsInQualifiedPath; the key-usage check in the
			// other branch is not applied here.
			CertificateValidator.checkIsInQualifiedPath(signerCertificate);
		} else {
			if (!CertificateValidator.isForDigitalSignature(signerCertificate)) {
				throw new SignatureException2(
						ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
						CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
			}
			// The returned path is not kept; this call stands as the path-building check for
			// non-qualified signers.
			CertificateStoreFactory.getInstance().getCertificationPath(signerCertificate);
		}

		// Reached only when the branch above returned without throwing.
		getCheckList().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING, TaskStatus.SUCCEEDED);

		boolean isEPES = false;
		boolean isBES = false;

		// Case-insensitive "BES" or "EPES" forces that mode; any other value, or no property,
		// gives an automatic mode that reads the policy from the signer and falls back to the
		// default BES policy.
		String verifySignatureFormat = verifyProperties
				.getProperty("pl.pelritec.procertum.etsi.verifySignatureFormat");
		if (verifySignatureFormat != null) {
			if (verifySignatureFormat.equalsIgnoreCase("BES")) isBES = true;
			else if (verifySignatureFormat.equalsIgnoreCase("EPES")) isEPES = true;
		}

		// dla podpisu EPES sprawdzenie czy na pewno jest EPES
		if (isEPES) {
			// Starts as true, so a signer object that is neither SignerInfo nor CounterSignature
			// passes the EPES presence test.
			boolean containsPolicyID = true;
			if (signerObj instanceof SignerInfo) {
				containsPolicyID = (null != ((SignerInfo) signerObj).getSignedAttribute(OidRegistry.policyId));
			} else if (signerObj instanceof CounterSignature) {
				containsPolicyID = (null != ((CounterSignature) signerObj).getSignedAttribute(OidRegistry.policyId));
			}
			if (!containsPolicyID) {
				throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_EPES_SIGNATURE);
			}
			// getSignaturePolicy throws an IllegalArgumentException when the attribute names a
			// policy that cannot be found by cache, configuration or SPuri.
			signaturePolicy = getSignaturePolicy(signerObj);
		} else if (isBES) {
			Attribute policyAttr = null;
			if (signerObj instanceof SignerInfo) {
				policyAttr = ((SignerInfo) signerObj).getSignedAttribute(OidRegistry.policyId);
			} else if (signerObj instanceof CounterSignature) {
				policyAttr = ((CounterSignature) signerObj).getSignedAttribute(OidRegistry.policyId);
			}
			// a policyId with a NULL value (compatibility mode) names no policy, as in getSignaturePolicy
			Object policyValue = (null == policyAttr) ? null : policyAttr.getAttributeValue().toASN1Object().getValue();
			// Example: no attribute, or an attribute whose value is NULL, gives false and the
			// signature is accepted as BES; a real policy identifier gives true and the signature
			// is rejected.
			boolean containsPolicyID = (null != policyValue && !(policyValue instanceof NULL));
			if (containsPolicyID) {
				throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_BES_SIGNATURE);
			}
			// BES mode ignores the signer's attributes for the policy and always loads the default
			// file chosen by the qualified flag.
			signaturePolicy = getDefaultBESVerificationPolicy(verifyQualified);
		} else {
			// getSignaturePolicy returns null when there is no policyId attribute or its value is
			// null or NULL, and only then does the default BES policy apply.
			signaturePolicy = getSignaturePolicy(signerObj);
			if (null == signaturePolicy) {
				signaturePolicy = getDefaultBESVerificationPolicy(verifyQualified);
			}
		}

		// Sprawdzanie atrybutów podpisanych i niepodpisanych
		checkSignedAttributes(signedDataObj, signerObj, signerCertificate);
		// Only the set of unsigned attribute types is checked against the rules; no unsigned value
		// is inspected here.
		checkUnsignedAttributes(signerObj);
		try {
			// Hook for subclasses; the base returns an empty map, so no extra values reach the
			// compliance check.
			Map<ObjectID, Object> otherAttributes = getOtherAttributesValues();
			// Compliance is checked before mandated attributes are added, so a timestamp added
			// just below is not part of this check.
			SignaturePolicyValidator.verifyPolicyCompliance(signaturePolicy, signedDataObj,
					signerObj, signerCertificate, signedDataObj.getMode(), null, verifyProperties, otherAttributes);
			// May add a signature timestamp to the signer and set timeStampAdded when the policy
			// mandates one and none is present.
			addRequiredPolicyAttributes(signerObj, signaturePolicy);

			// Structure and policy are marked together only after the compliance check and the
			// attribute additions both returned.
			getCheckList().putTask(
					SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
					TaskStatus.SUCCEEDED);

			// Verify signing ceritificate against signature policy and certificate status on CRL / OCSP
			verifySigningCertificate(signerObj, signaturePolicy, verifyQualified, null);

			// A null verification time is passed above, which checkCautionPeriod treats as the
			// current time.
			getCheckList().putTask(
					SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION,
					TaskStatus.SUCCEEDED);

		} catch (InvalidKeyException e) {
			// Each of these four checked exceptions is logged with the signer's subject and serial
			// number and mapped to EXTERNAL_EXCEPTION, with the exception's simple class name as
			// the parameter; other exceptions pass through unchanged.
			LOG.error("B\u0142\u0105d podczas weryfikacji podpisu: "
					+ CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
			throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
		} catch (KeyStoreException e) {
			LOG.error("B\u0142\u0105d podczas weryfikacji podpisu: "
					+ CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
			throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
		} catch (NoSuchProviderException e) {
			LOG.error("B\u0142\u0105d podczas weryfikacji podpisu: "
					+ CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
			throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION,
					"NoSuchProviderException");
		} catch (NoSuchAlgorithmException e) {
			LOG.error("B\u0142\u0105d podczas weryfikacji podpisu: "
					+ CertificateStrings.getSubjectAndSerialNumberString(signerCertificate));
			throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION,
					"NoSuchAlgorithmException");
		}
	}

	/**
	 * Zwraca inne atrybuty niezwiązane bezpośrednio z polityką podpisu, które są identyfikowane po oznaczniku typu
	 * ObjectID i przekazywane do sprawdzenia zgodności z polityką podpisu.
	 *
	 * @return inne atrybuty (domyślnie pusta mapa)
	 */
	protected Map<ObjectID, Object> getOtherAttributesValues() {
		// A new mutable map is created on every call; overriders can return their own entries
		// keyed by attribute type.
		return new HashMap<ObjectID, Object>();
	}

	/**
	 * Works in two passes: first the distinct attribute types are checked against
	 * SignedAttributeRules, then every signing-certificate reference attribute is matched against
	 * the actual signer certificate. A signer object of any other type skips both passes.
	 */
	private void checkSignedAttributes(SignedDataStream signedDataObj, Object signerObj, X509Certificate signerCertificate)
			throws SignatureException, UnsupportedAttributeException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Sprawdzanie atrybut\u00f3w podpisanych...");
		}
		Attribute[] signedAttrs = null;
		if (signerObj instanceof SignerInfo) {
			signedAttrs = ((SignerInfo) signerObj).getSignedAttributes();
		} else if (signerObj instanceof CounterSignature) {
			signedAttrs = ((CounterSignature) signerObj).getSignedAttributes();
		}
		if (signedAttrs != null) {
			// A set removes duplicates, so two attributes of one type reach the rules as a single
			// entry.
			Set<ObjectID> signedAttrsSet = new HashSet<>(signedAttrs.length);
			for (int i = 0; i < signedAttrs.length; i++) {
				signedAttrsSet.add(signedAttrs[i].getType());
			}
			// Attributes with no type would add a null entry, which is removed before the rules
			// see the array.
			signedAttrsSet.remove(null); // remove null
			SignedAttributeRules rules = new SignedAttributeRules();
			try {
				// checkSignedAttr throws UnsupportedAttributeException for a type it does not
				// accept; the exception is only logged here and rethrown unchanged.
				rules.checkSignedAttr(signedAttrsSet.toArray(new ObjectID[0]));
			} catch (UnsupportedAttributeException ex) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Podpis zawiera nieobs\u0142ugiwany atrybut podpisany");
				}
				throw ex;
			}
		}
		// Also logged when the signer has no signed attributes at all.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Podpis nie zawiera nieobs\u0142ugiwanych atrybut\u00f3w podpisanych");
		}

		if (signedAttrs != null) {
			for (int i = 0; i < signedAttrs.length; i++) {
				Attribute attribute = signedAttrs[i];
				// Three reference forms are recognised, and every one present must match; a signer
				// carrying none of them passes this pass.
				if (attribute.getType().equals(ObjectID.signingCertificate)
						|| attribute.getType().equals(SigningCertificateV2.oid)
						|| attribute.getType().equals(OidRegistry.experimentalIssuerAndSerialNumber)) {
					boolean attributeChecked = false;
					boolean signerCertificateMatches = false;
					try {
						if (attribute.getType().equals(ObjectID.signingCertificate)) {
							// Only the first value of the attribute is decoded and compared.
							SigningCertificate signingCertificate = new SigningCertificate(
									attribute.getValue()[0]);

							signerCertificateMatches = signingCertificate.isSignerCertificate(signerCertificate);
						} else if (attribute.getType().equals(SigningCertificateV2.oid)) {
							SigningCertificateV2 signingCertificate = new SigningCertificateV2(
									attribute.getValue()[0]);
							// The V2 reference matches when EssCertificates finds an ESSCertID for
							// the signer certificate in it.
							if (EssCertificates.getESSCertID(signerCertificate, signingCertificate) == null) {
								signerCertificateMatches = false;
							} else {
								signerCertificateMatches = true;
							}
						} else {
							signerCertificateMatches = isSigningCertificateAttributeMatching(attribute, signerCertificate);
						}
					} catch (Exception e) {
						// Any decoding or matching error becomes a SignatureException carrying the
						// cause, kept apart from the plain mismatch case below.
						LOG.error("B\u0142\u0105d podczas sprawdzania atrybutu SigningCertificate", e);
						throw new SignatureException("B\u0142\u0105d podczas sprawdzania atrybutu SigningCertificate", e);
					}
					// A reference that decoded but names a different certificate fails with its
					// own message.
					if (!signerCertificateMatches) {
						throw new SignatureException("Atrybut SignerCertificate nie zgadza si\u0119 z rzeczywistym certyfikatem podpisuj\u0105cym");
					}
				}
			}
		}
	}

	/**
	 * Sprawdza, czy niestandardowy atrybut experimentalIssuerAndSerialNumber wskazuje na certyfikat podpisujący.
	 */
	private boolean isSigningCertificateAttributeMatching(Attribute attribute,
			X509Certificate signerCertificate) throws CodingException {
		// The first value must be a sequence whose component 0 is the issuer Name and component 1
		// is the serial number INTEGER.
		ASN1Object attrValue = attribute.getValue()[0];
		// Guards against being called for any other attribute type, even though
		// checkSignedAttributes only calls it for this one.
		if (!attribute.getType().equals(OidRegistry.experimentalIssuerAndSerialNumber)) {
			throw new IllegalArgumentException("Illegal attribute type. Expected type: "
					+ OidRegistry.experimentalIssuerAndSerialNumber.getNameAndID());
		}
		// Missing components are reported as a CodingException, which the caller turns into a
		// SignatureException.
		ASN1Object issuer = attrValue.getComponentAt(0);
		ASN1Object serialNumber = attrValue.getComponentAt(1);
		if (issuer == null || serialNumber == null) {
			throw new CodingException("Cannot decode experimentalIssuerAndSerialNumber attribute");
		}
		// teraz porównaj
		Name attrIssuerName = new Name(issuer);
		// A component that is not an INTEGER raises a ClassCastException, which the caller's catch
		// also wraps.
		BigInteger attrSerialNumber = (BigInteger) ((INTEGER) serialNumber).getValue();

		// The certificate's issuer is decoded from its DER encoding into the same Name type, so
		// both sides are compared as Name objects.
		Name certIssuerName = new Name(signerCertificate.getIssuerX500Principal().getEncoded());
		BigInteger certSerialNumber = signerCertificate.getSerialNumber();

		// porównywanie
		if (attrIssuerName.equals(certIssuerName)
				&& attrSerialNumber.equals(certSerialNumber)) {
			return true;
		}
		return false;
	}

	/**
	 * Mirrors the first pass of checkSignedAttributes, de-duplicating types and dropping null, but
	 * uses checkUnsignedAttr and has no value-matching pass.
	 */
	private void checkUnsignedAttributes(Object signerObj) throws UnsupportedAttributeException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Sprawdzanie atrybut\u00f3w niepodpisanych...");
		}
		Attribute[] unsignedAttrs = null;
		if (signerObj instanceof SignerInfo) {
			unsignedAttrs = ((SignerInfo) signerObj).getUnsignedAttributes();
		} else if (signerObj instanceof CounterSignature) {
			unsignedAttrs = ((CounterSignature) signerObj).getUnsignedAttributes();
		}
		if (unsignedAttrs != null) {
			// Types are collected into a set, so repeated unsigned attributes, such as several
			// timestamps, are checked once.
			Set<ObjectID> unsignedAttrsSet = new HashSet<>(unsignedAttrs.length);
			for (int i = 0; i < unsignedAttrs.length; i++) {
				unsignedAttrsSet.add(unsignedAttrs[i].getType());
			}
			unsignedAttrsSet.remove(null); // remove null, gdy zwróci
			SignedAttributeRules rules = new SignedAttributeRules();
			try {
				rules.checkUnsignedAttr(unsignedAttrsSet.toArray(new ObjectID[0]));
			} catch (UnsupportedAttributeException ex) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Podpis zawiera nieobs\u0142ugiwany atrybut niepodpisany");
				}
				throw ex;
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Podpis nie zawiera nieobs\u0142ugiwanych atrybut\u00f3w niepodpisanych");
		}
	}

	/**
	 * Loads the fallback policy used for BES signatures or when a signer names no policy; the
	 * configured path, or a built-in one when the setting is blank, depends on the qualified flag.
	 */
	protected SignPolicyHash getDefaultBESVerificationPolicy(boolean verifyQualified) throws IOException, SignatureException2 {
		InputStream policyStream = null;
		ASN1 policyASN1 = null;
		String policyFile = null;
		// A blank setting, whether empty, whitespace or missing, falls back to the built-in path
		// for that mode.
		if (verifyQualified) {
			policyFile = ConfigManager.getInstance().getProperty(
					"pl.pelritec.procertum.etsi.policy.verification.qualified");
			if (StringUtils.isBlank(policyFile)) {
				policyFile = "policy/default_bes_verification_qualified.spol";
			}
		} else {
			policyFile = ConfigManager.getInstance().getProperty(
					"pl.pelritec.procertum.etsi.policy.verification.nonqualified");
			if (StringUtils.isBlank(policyFile)) {
				policyFile = "policy/default_bes_verification.spol";
			}
		}
		// The path is first tried as a classpath resource and only then as a file system path.
		policyStream = getClass().getClassLoader().getResourceAsStream(policyFile);
		if (null == policyStream) {
			// If neither exists, FileInputStream throws FileNotFoundException, an IOException, and
			// no stream is opened.
			policyStream = new FileInputStream(policyFile);
		}
		try {
			// A CodingException from parsing or from building SignPolicyHash is logged and
			// reported as a policy-loading failure.
			policyASN1 = new ASN1(policyStream);
			SignPolicyHash signPolicyHash = new SignPolicyHash(policyASN1.toASN1Object());
			if (LOG.isDebugEnabled()) {
				LOG.debug("Ustawiono domy\u015bln\u0105 polityk\u0119 weryfikacji podpisu: "
						+ RevocationRequirements.getPolicyURL(signPolicyHash)
						+ " (" + signPolicyHash.getSignPolicyInfo().getSignPolicyIdentifier().getID()
						+ ")");
			}
			return signPolicyHash;
		} catch (CodingException e) {
			LOG.error("B\u0142\u0105d podczas pobierania domy\u015blnej polityki weryfikacji podpisu", e);
			throw new SignatureException2(
					ErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
		} finally {
			// Runs whatever the outcome of parsing, so the stream opened above is always closed.
			policyStream.close();
		}
	}

	/**
	 * Checks a counter-signature made over a SignerInfo, then walks any counter-signatures nested
	 * inside it. For each nested one it finds the signer certificate in the signed data, applies
	 * the same qualified or key-usage checks as verify, and calls the CounterSignature overload
	 * with the current counter-signature as the signed target. The recursion goes as deep as the
	 * nesting.
	 */
	@Override
	protected void verifyCounterSignature(SignedDataStream signedData, CounterSignature counterSignature, java.security.cert.X509Certificate cert,
			SignerInfo signerInfo) throws CMSSignatureException, CertificateException, CodedException {
		// The counter-signature is verified against the given certificate's public key over the
		// signer info it counter-signs; a false result is reported with the counter-signer's
		// identifier.
		if (!counterSignature.verify(cert.getPublicKey(), signerInfo)) {
			LOG.error("B\u0142\u0105d podczas weryfikacji kontrasygnaty: "
					+ counterSignature.getSignerIdentifier());
			throw new SignatureException2(
					ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
					counterSignature.getSignerIdentifier().toString());
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Poprawnie zweryfikowano kontrasygnat\u0119: "
						+ counterSignature.getSignerIdentifier());
			}
		}
		// obsluga kontrasygnatur wewnatrz kontrasygnatur
		Attribute[] unsignedAttrs = counterSignature.getUnsignedAttributes();
		// Having no unsigned attributes means there are no nested counter-signatures, and the
		// method ends after the check above.
		if (unsignedAttrs != null) {
			for (int i = 0; i < unsignedAttrs.length; i++) {
				if (unsignedAttrs[i].getType().equals(ObjectID.countersignature)) {
					// The value of a countersignature attribute is cast directly to
					// CounterSignature.
					CounterSignature nestedCounterSignature = (CounterSignature) unsignedAttrs[i]
							.getAttributeValue();
					CertificateIdentifier signerId = nestedCounterSignature
							.getSignerIdentifier();
					// The nested signer's certificate must be in the signed data's certificate
					// set, otherwise CERTIFICATE_NOT_FOUND names the missing identifier.
					X509Certificate signerCertificate = CadesUtils.getCertificate(
							signedData, signerId);
					if (null == signerCertificate) {
						throw new SignatureException2(ErrorCode.CERTIFICATE_NOT_FOUND,
								signerId.toString());
					}
					// Same certificate rules as verify applies to the main signer, applied to each
					// nested counter-signer.
					if (verifyQualified) {
						CertificateValidator.checkIsInQualifiedPath(signerCertificate);
					} else {
						if (!CertificateValidator.isForDigitalSignature(signerCertificate)) {
							throw new SignatureException2(
									ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
									CertificateStrings
											.getSubjectAndSerialNumberString(signerCertificate));
						}
						CertificateStoreFactory.getInstance().getCertificationPath(signerCertificate);
					}
					// A SignatureException from the deeper level is rewrapped with this nested
					// signer's identifier.
					try {
						verifyCounterSignature(signedData, nestedCounterSignature,
								signerCertificate, counterSignature);
					} catch (SignatureException e) {
						LOG.error("B\u0142\u0105d podczas weryfikacji kontrasygnaty: "
								+ signerId.toString());
						throw new SignatureException2(
								e,
								ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
								signerId.toString());
					}
				}
			}
		}
	}

	/**
	 * Same flow as the SignerInfo overload, except the counter-signature is verified over another
	 * counter-signature; it calls itself for each deeper level.
	 */
	@Override
	protected void verifyCounterSignature(SignedDataStream signedData, CounterSignature counterSignature,
			java.security.cert.X509Certificate cert, CounterSignature otherCounterSignature) throws CMSSignatureException,
			CertificateException, CodedException {
		// The signed target here is the enclosing counter-signature rather than a SignerInfo.
		if (!counterSignature.verify(cert.getPublicKey(), otherCounterSignature)) {
			LOG.error("B\u0142\u0105d podczas weryfikacji kontrasygnaty: "
					+ counterSignature.getSignerIdentifier());
			throw new SignatureException2(
					ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
					counterSignature.getSignerIdentifier().toString());
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Poprawnie zweryfikowano kontrasygnat\u0119: "
						+ counterSignature.getSignerIdentifier());
			}
		}
		// obsluga kontrasygnatur wewnatrz kontrasygnatur
		Attribute[] unsignedAttrs = counterSignature.getUnsignedAttributes();
		if (unsignedAttrs != null) {
			for (int i = 0; i < unsignedAttrs.length; i++) {
				if (unsignedAttrs[i].getType().equals(ObjectID.countersignature)) {
					// Each nested counter-signature is verified with the current one passed as its
					// target, so at every level a counter-signature is checked against its direct
					// parent.
					CounterSignature nestedCounterSignature = (CounterSignature) unsignedAttrs[i]
							.getAttributeValue();
					CertificateIdentifier signerId = nestedCounterSignature
							.getSignerIdentifier();
					X509Certificate signerCertificate = CadesUtils.getCertificate(
							signedData, signerId);
					if (null == signerCertificate) {
						throw new SignatureException2(ErrorCode.CERTIFICATE_NOT_FOUND,
								signerId.toString());
					}
					if (verifyQualified) {
						CertificateValidator.checkIsInQualifiedPath(signerCertificate);
					} else {
						if (!CertificateValidator.isForDigitalSignature(signerCertificate)) {
							throw new SignatureException2(
									ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
									CertificateStrings
											.getSubjectAndSerialNumberString(signerCertificate));
						}
						CertificateStoreFactory.getInstance().getCertificationPath(signerCertificate);
					}
					try {
						// Recursing with counterSignature as the target keeps each level paired
						// with the signature it directly signs.
						verifyCounterSignature(signedData, nestedCounterSignature,
								signerCertificate, counterSignature);
					} catch (SignatureException e) {
						LOG.error("B\u0142\u0105d podczas weryfikacji kontrasygnaty: "
								+ signerId.toString());
						throw new SignatureException2(
								e,
								ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
								signerId.toString());
					}
				}
			}
		}
	}

	/**
	 * Reads the verifier rules' mandated unsigned attributes from the policy and adds the ones it
	 * supports. Only the signature timestamp is handled. Example: mandated timeStampToken and one
	 * other type on a signer with no timestamp gives one added timestamp and a log entry for the
	 * other type.
	 */
	private void addRequiredPolicyAttributes(Object signerObj, SignPolicyHash signPolicyHash)
			throws CodedException {
		LOG.info("Dodawanie wymaganych przez polityk\u0119 podpisu atrybut\u00f3w");
		// Each missing level of the policy structure ends the method quietly, so a policy without
		// verifier rules adds nothing.
		if (signPolicyHash == null || signPolicyHash.getSignPolicyInfo() == null) {
			return;
		}
		if (signPolicyHash.getSignPolicyInfo().getSignatureValidationPolicy() == null) {
			return;
		}
		if (signPolicyHash.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null) {
			return;
		}
		if (signPolicyHash.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
				.getSignerAndVerifierRules() == null) {
			return;
		}
		if (signPolicyHash.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
				.getSignerAndVerifierRules().getVerifierRules().getMandatedUnsignedAttr() == null) {
			return;
		}
		ObjectID[] unsignedAttrs = signPolicyHash.getSignPolicyInfo().getSignatureValidationPolicy()
				.getCommonRules().getSignerAndVerifierRules().getVerifierRules()
				.getMandatedUnsignedAttr().getObjectsIDs().toArray(new ObjectID[0]);
		// Iterates a copy taken as an array, so adding attributes to the signer below does not
		// change this loop.
		for (ObjectID objectID : unsignedAttrs) {
			if (objectID.equals(ObjectID.timeStampToken)) {
				LOG.debug("Polityka wymaga dodania przez weryfikatora znacznika czasu podpisu (SignatureTimeStampToken)");
				Attribute attr = SignerAttributes.getUnsignedAttribute(signerObj,
						ObjectID.timeStampToken);
				// An existing timestamp is kept; only a signer without one gets a new timestamp,
				// and timeStampAdded records that.
				if (attr == null) {
					SignerAttributes.addSignatureTimestamp(signerObj, signPolicyHash, false, verifyProperties);
					timeStampAdded = true;
				} else {
					LOG.info("Znacznik czasu podpisu ju\u017c istnieje");
				}
			} else {
				LOG.info("Brak obs\u0142ugi atrybutu " + objectID + " w polityce podpisu");
			}
		}
	}

	@SneakyThrows
	protected SignPolicyHash getSignaturePolicy(Object signerObj) {
		SignPolicyHash signPolicyHash = null;
		Attribute policyAttr = null;
		if (signerObj instanceof SignerInfo) {
			policyAttr = ((SignerInfo) signerObj).getSignedAttribute(OidRegistry.policyId);
		} else if (signerObj instanceof CounterSignature) {
			policyAttr = ((CounterSignature) signerObj).getSignedAttribute(OidRegistry.policyId);
		}
		// A signer object of any other type leaves policyAttr null, and the method returns null.
		if (policyAttr != null) {
			final AttributeValue attrValue = policyAttr.getAttributeValue();
			// A null value is treated like an explicit NULL value, as naming no policy.
			if (attrValue.toASN1Object().getValue() == null) {
				return null;
			}
			if (attrValue.toASN1Object().getValue() instanceof NULL) {
				// atrybut z wartością NULL - brak wskazanej polityki podpisu
				return null;
			}
			SignaturePolicyId signaturePolicyIdentifierWrapper = new SignaturePolicyId(
					attrValue.toASN1Object());
			Exception exp = null;
			final byte[] hashBytes;
			try {
				// Any failure reading the hash is rethrown as a CodingException that keeps the
				// original stack trace.
				hashBytes = signaturePolicyIdentifierWrapper.getHashValue();
			} catch (Exception e) {
				final CodingException codingException = new CodingException(e.getMessage());
				codingException.setStackTrace(e.getStackTrace());
				throw codingException;
			}
			// This hex string is the cache key; the same bytes are later handed to the download so
			// the fetched policy can be checked against them.
			final String hash = HexUtils.bytesToHex(hashBytes);
			// A cached policy is used as is; no URL from configuration or qualifiers is consulted.
			if (policyCache.containsKey(hash)) {
				signPolicyHash = policyCache.get(hash);
			} else {
				String url = null;
				String policyId = signaturePolicyIdentifierWrapper.getSigPolicyID().getID();

				// The setting key is the prefix followed by the policy's dotted OID, for example
				// "pl.pelritec.procertum.etsi.policy.1.2.3" for OID 1.2.3.
				url = ConfigManager.getInstance().getProperty(
						"pl.pelritec.procertum.etsi.policy." + policyId);
				if (StringUtils.isNotBlank(url)) {
					LOG.debug("Pobieranie polityki podpisu z: " + url);
					signPolicyHash = downloadSignaturePolicy(url, hashBytes);
				}
				// uri jest drugie, sprawdzamy czy id jest dostepne w cm
				SEQUENCE sigPolicyQualifiers = signaturePolicyIdentifierWrapper.getSigPolicyQualifiers();
				if (sigPolicyQualifiers != null) {
					@SuppressWarnings("unchecked")
					Enumeration<ASN1Object> objects = sigPolicyQualifiers.getComponents();
					while (objects.hasMoreElements()) {
						Exception exp2 = null;
						SigPolicyQualifierInfo sigPolicyQualifierInfo = null;
						try {
							sigPolicyQualifierInfo = new SigPolicyQualifierInfo(objects.nextElement());
						} catch (Exception e) {
							final CodingException codingException = new CodingException(e.getMessage());
							codingException.setStackTrace(e.getStackTrace());
							throw codingException;
						}
						// The first URI qualifier is used and the loop stops; non-URI qualifiers
						// are parsed and skipped, but a qualifier that fails to parse throws.
						if (sigPolicyQualifierInfo
								.getSigPolicyQualifierId().equals(OidRegistry.id_spq_ets_sqt_uri)
								&& (signPolicyHash == null)) {
							// URI -> SignPolicyUri
							IA5String signPolicyUri = sigPolicyQualifierInfo.getSPuri();
							LOG.debug("Pobieranie polityki podpisu z: " + signPolicyUri.getValue());
							signPolicyHash = downloadSignaturePolicy(
									(String) signPolicyUri.getValue(), hashBytes);
							break;
						}
					}
				}
			}
			// The attribute named a policy that none of the three sources supplied, so an
			// IllegalArgumentException reports its OID.
			if (signPolicyHash == null) {
				throw new IllegalArgumentException("Failed to locate signature policy. "
						+ "Policy ID: " + signaturePolicyIdentifierWrapper.getSigPolicyID().getID());
			}
		}
		return signPolicyHash;
	}

	@SneakyThrows
	private SignPolicyHash downloadSignaturePolicy(String url, byte[] hashBytes) {
		SignPolicyHash signPolicyHash = null;

		byte[] policy = null;
		URL downloadUrl = null;

		// Built before the try, so a malformed URL is not mapped to the download error code.
		downloadUrl = new URL(url);
		try {
			// Any failure of the GET, including I/O errors, becomes
			// SIGNATURE_POLICY_DOWNLOAD_ERROR.
			policy = HttpUtils.doGET(downloadUrl);
		} catch (Exception e) {
			LOG.error("B\u0142\u0105d podczas pobierania polityki podpisu", e);
			throw new SignatureException2(
					e,
					ErrorCode.SIGNATURE_POLICY_DOWNLOAD_ERROR,
					downloadUrl.toString());
		}

		try {
			// Decoding or building SignPolicyHash failures become SIGNATURE_POLICY_DECODING_ERROR.
			signPolicyHash = new SignPolicyHash(DerCoder.decode(policy));
		} catch (Exception e) {
			LOG.error("B\u0142\u0105d podczas parsowania polityki podpisu", e);
			throw new SignatureException2(
					e,
					ErrorCode.SIGNATURE_POLICY_DECODING_ERROR,
					downloadUrl.toString());
		}

		// The fetched policy is checked against the hash from the signer's attribute before
		// anything is cached.
		PolicyHashValidator.validateSignaturePolicyHash(signPolicyHash, hashBytes);

		byte[] hashValue = signPolicyHash.getSignPolicyHash();
		// Caching happens only after validation returned, under the hash the policy itself
		// reports.
		policyCache.put(HexUtils.bytesToHex(hashValue), signPolicyHash);
		return signPolicyHash;
	}

	/**
	 * Returns the SignatureTimeStampToken with the latest generation time, or null when none
	 * exists. Example: tokens generated at times 5, 9 and 7 give the one at 9; for equal times the
	 * first one found is kept, since only a strictly later time replaces it.
	 */
	protected SignatureTimeStampToken getLatestSignatureTimeStampToken(Object signerObj)
			throws CodingException, CMSParsingException {
		Date bestTime = null;
		SignatureTimeStampToken bestTST = null;

		SignatureTimeStampToken tst = null;
		Date currentTime = null;

		Attribute[] unsignedAttributes = null;
		if (signerObj instanceof SignerInfo) {
			unsignedAttributes = ((SignerInfo) signerObj).getUnsignedAttributes();
		} else if (signerObj instanceof CounterSignature) {
			unsignedAttributes = ((CounterSignature) signerObj).getUnsignedAttributes();
		} else {
			// Only the two signer types carry unsigned attributes, so any other object is
			// rejected.
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		// The loop has no guard for a signer whose unsigned attribute array is null.
		for (Attribute attribute : unsignedAttributes) {
			if (attribute.getType().equals(SignatureTimeStampToken.oid)) {
				tst = (SignatureTimeStampToken) attribute.getAttributeValue();
				TimeStampToken timeStampToken = new TimeStampToken(tst.toASN1Object());
				currentTime = timeStampToken.getTSTInfo().getGenTime();
				// The first matching token seeds the best value, and later ones replace it only
				// when strictly later.
				if (null == bestTime) {
					bestTime = currentTime;
					bestTST = tst;
				} else if (currentTime.after(bestTime)) {
					bestTime = currentTime;
					bestTST = tst;
				}
			}
		}
		return bestTST;
	}

	/**
	 * Returns the token of the given attribute type with the earliest generation time, or null
	 * when none exists. Each value is re-parsed as a TimeStampToken. Example: times 8, 3 and 3
	 * give the first token at 3, because only a strictly earlier time replaces the current choice.
	 */
	protected TimeStampToken getFirstTimeStampToken(Object signerObj, ObjectID attributeOID)
			throws CodingException, CMSParsingException {
		Date bestTime = null;
		TimeStampToken bestTST = null;

		TimeStampToken tst = null;
		Date currentTime = null;

		Attribute[] unsignedAttributes = null;
		if (signerObj instanceof SignerInfo) {
			unsignedAttributes = ((SignerInfo) signerObj).getUnsignedAttributes();
		} else if (signerObj instanceof CounterSignature) {
			unsignedAttributes = ((CounterSignature) signerObj).getUnsignedAttributes();
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		// The attributeOID parameter lets one loop serve signature, archive, ESC and
		// certificate/CRL timestamps.
		for (Attribute attribute : unsignedAttributes) {
			if (attribute.getType().equals(attributeOID)) {
				tst = new TimeStampToken(attribute.getAttributeValue().toASN1Object());
				currentTime = tst.getTSTInfo().getGenTime();
				// The first match seeds the choice, so a single matching token is always returned.
				if (null == bestTime) {
					bestTime = currentTime;
					bestTST = tst;
				} else if (currentTime.before(bestTime)) {
					bestTime = currentTime;
					bestTST = tst;
				}
			}
		}
		return bestTST;
	}

	protected TimeStampToken getFirstSignatureTimeStampToken(Object signerObj)
			throws CodingException, CMSParsingException {
		// Earliest signature timestamp, using the same OID that getLatestSignatureTimeStampToken
		// uses.
		return getFirstTimeStampToken(signerObj, SignatureTimeStampToken.oid);
	}

	protected Date getFirstSignatureTimeStampDate(Object signerObj) throws CodingException,
			CMSParsingException {
		Date timeStampDate = null;
		// A null token, meaning no signature timestamp, gives a null date rather than an
		// exception.
		TimeStampToken timeStampToken = getFirstSignatureTimeStampToken(signerObj);
		if (timeStampToken != null) {
			timeStampDate = timeStampToken.getTSTInfo().getGenTime();
		}
		return timeStampDate;
	}

	protected Date getFirstCertCRLTimeStampDate(SignerInfo signerObj) throws CodingException,
			CMSParsingException {
		Date timeStampDate = null;
		TimeStampToken timeStampToken = getFirstCertCRLTimeStampToken(signerObj);
		if (timeStampToken != null) {
			timeStampDate = timeStampToken.getTSTInfo().getGenTime();
		}
		return timeStampDate;
	}

	protected TimeStampToken getFirstCertCRLTimeStampToken(SignerInfo signerObj)
			throws CodingException, CMSParsingException {
		// Same earliest-time rule, applied to the certificate and CRL references timestamp type.
		return getFirstTimeStampToken(signerObj, OidRegistry.id_aa_ets_certCRLTimestamp);
	}

	protected Date getFirstESCTimeStampDate(SignerInfo signerObj) throws CodingException,
			CMSParsingException {
		Date timeStampDate = null;
		TimeStampToken timeStampToken = getFirstESCTimeStampToken(signerObj);
		if (timeStampToken != null) {
			timeStampDate = timeStampToken.getTSTInfo().getGenTime();
		}
		return timeStampDate;
	}

	protected TimeStampToken getFirstESCTimeStampToken(Object signerObj)
			throws CodingException, CMSParsingException {
		return getFirstTimeStampToken(signerObj, OidRegistry.id_aa_ets_escTimeStamp);
	}

	protected TimeStampToken getFirstRefsTimeStamp(Object signerObj) throws CodingException,
			CMSParsingException {
		// Picks the earlier of the earliest ESC timestamp and the earliest certificate/CRL
		// timestamp. If only one exists it is returned, and null when neither exists.
		TimeStampToken tst2 = getFirstTimeStampToken(signerObj, OidRegistry.id_aa_ets_escTimeStamp);
		TimeStampToken tst3 = getFirstTimeStampToken(signerObj, OidRegistry.id_aa_ets_certCRLTimestamp);
		if (tst2 == null) {
			return tst3;
		}
		if (tst3 == null) {
			return tst2;
		}
		// On equal generation times the certificate/CRL timestamp is returned, because before is
		// false for equal times.
		if (tst2.getTSTInfo().getGenTime().before(tst3.getTSTInfo().getGenTime())) {
			return tst2;
		}
		return tst3;
	}

	protected Date getFirstArchiveTimeStampDate(Object signerObj) throws CodingException,
			CMSParsingException {
		Date timeStampDate = null;
		TimeStampToken timeStampToken = getFirstArchiveTimeStampToken(signerObj);
		if (timeStampToken != null) {
			timeStampDate = timeStampToken.getTSTInfo().getGenTime();
		}
		return timeStampDate;
	}

	protected TimeStampToken getFirstArchiveTimeStampToken(Object signerObj)
			throws CodingException, CMSParsingException {
		return getFirstTimeStampToken(signerObj, OidRegistry.id_aa_ets_archiveTimestamp);
	}

	protected TimeStampToken getNextArchiveTimeStampToken(SignerInfo signerObj,
			TimeStampToken previousTST) throws CodingException, CMSParsingException {
		return getNextTimeStampToken(signerObj, OidRegistry.id_aa_ets_archiveTimestamp, previousTST);
	}

	/**
	 * Returns the earliest token of the given type generated strictly after previousTST, or null
	 * when none is later, so callers can step through archive timestamps until null. Example:
	 * previous at 5 and tokens at 3, 5, 8 and 6 give the one at 6.
	 */
	protected TimeStampToken getNextTimeStampToken(SignerInfo signerObj, ObjectID attributeOID,
			TimeStampToken previousTST) throws CodingException, CMSParsingException {
		Date bestTime = null;
		TimeStampToken bestTST = null;

		TimeStampToken tst = null;
		Date currentTime = null;
		// previousTST is dereferenced at once, so it must not be null.
		Date previousTime = previousTST.getTSTInfo().getGenTime();

		for (Attribute attribute : signerObj.getUnsignedAttributes()) {
			if (attribute.getType().equals(attributeOID)) {
				tst = new TimeStampToken(attribute.getAttributeValue().toASN1Object());
				currentTime = tst.getTSTInfo().getGenTime();
				// Tokens at or before the previous time, including ones with an equal time, are
				// skipped.
				if (currentTime.after(previousTime)) {
					if (null == bestTime) {
						bestTime = currentTime;
						bestTST = tst;
					} else if (currentTime.before(bestTime)) {
						bestTime = currentTime;
						bestTST = tst;
					}
				}
			}
		}
		return bestTST;
	}

	public VerificationProperties getVerifyProperties() {
		return verifyProperties;
	}

	public void setVerifyProperties(VerificationProperties verifyProperties) {
		this.verifyProperties = verifyProperties;
	}

	/**
	 * Builds the certification path for any certificate through the shared store.
	 */
	public CertificationPath buildPath(java.security.cert.X509Certificate cert) throws CodedException {
		return CertificateStoreFactory.getInstance().getCertificationPath(cert);
	}

	/**
	 * Runs its checks only once per verifier instance, guarded by the signingCertificateVerified
	 * flag. It uses the inherited signingCertificate field rather than a parameter. The order is
	 * path building, caution period, collecting revocation data into certVals, crlVals and
	 * ocspVals, then the policy's certificate constraints.
	 */
	protected void verifySigningCertificate(Object signerObj, SignPolicyHash signPolicy,
			boolean requireQualifiedCert, Date verifyTime) throws IOException,
			CertificateEncodingException, CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException {
		// Later calls on an already verified certificate only log and return.
		if (!signingCertificateVerified) {
			LOG.debug("Certyfikat podpisuj\u0105cy nie zosta\u0142 jeszcze zweryfikowany");
			LOG.info("Budowanie \u015bcie\u017cki certyfikacji certyfikatu podpisuj\u0105cego");
			CertificationPath certPath = CertificateStoreFactory.getInstance()
					.getCertificationPath(signingCertificate);
			LOG.info("Sprawdzenie statusu certyfikatu podpisuj\u0105cego sygnatury: "
					+ CertificateStrings.getSubjectAndSerialNumberString(signingCertificate)
					+ " na listach CRL i OCSP zgodnie z polityk\u0105 podpisu");
			// Checked before revocation data is collected, so a signature still within its caution
			// period fails without any CRL or OCSP work.
			checkCautionPeriod(signerObj, signPolicy, verifyTime);
			// The instance's verifyQualified field, not the requireQualifiedCert parameter, is
			// passed to revocation collection.
			SignaturePolicyValidator.collectRevocationData(signPolicy, certPath, verifyTime, certVals,
					crlVals, ocspVals, verifyQualified);
			LOG.debug("Sprawdzenie zgodno\u015bci certyfikatu podpisuj\u0105cego z polityk\u0105 podpisu");
			SignaturePolicyValidator.checkSigningCertificate(signPolicy,
					CertificateConverter.convert(signingCertificate));
			// Set only after every step returned, so a failure leaves the flag false and a later
			// call repeats all the steps.
			signingCertificateVerified = true;
		} else {
			LOG.debug("Certyfikat podpisuj\u0105cy zosta\u0142 ju\u017c zweryfikowany");
		}
	}

	/**
	 * Sprawdza czy przekazany podpisujący posiada odpowiedni podpis CMS posiadający atrybut
	 * signingTime pozwalający na weryfikację upływu okresu ostrożności podanego w polityce podpisu.
	 *
	 * @param signerObj  podpisujący
	 * @param signPolicy polityka podpisu
	 * @param verifyTime aktualny czas weryfikacji, jeśli null, wówczas now
	 * @throws SignatureException2
	 */
	protected void checkCautionPeriod(Object signerObj, SignPolicyHash signPolicy, Date verifyTime)
			throws SignatureException2 {
		// Reads the caution period from the policy and does nothing when the policy defines none.
		LOG.debug("Sprawdzanie cautionPeriod");
		SignaturePolicyReader sigPolPtrs = new SignaturePolicyReader(signPolicy);
		DeltaTime cautionPeriod = sigPolPtrs.getCautionPeriodTTS();
		// Without a caution period the signer may lack signingTime, since the attribute is
		// required only in this branch.
		if (cautionPeriod != null) {
			Attribute signingTimeAttr = null;
			if (signerObj instanceof SignerInfo) {
				signingTimeAttr = ((SignerInfo) signerObj)
						.getSignedAttribute(ObjectID.signingTime);
			} else if (signerObj instanceof CounterSignature) {
				signingTimeAttr = ((CounterSignature) signerObj)
						.getSignedAttribute(ObjectID.signingTime);
			}

			// A signer object of any other type also ends here, since no attribute could be read.
			if (null == signingTimeAttr) {
				throw new SignatureException2(
						ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY,
						"SigningTime");
			} else {
				// The attribute value is cast directly to SigningTime to get the claimed signing
				// time.
				Date signingTime = ((SigningTime) signingTimeAttr.getAttributeValue()).get();

				// The parameter is left untouched; a local copy takes the current time when no
				// verification time was given.
				Date prevVerifyTime = verifyTime;
				if (null == prevVerifyTime) {
					prevVerifyTime = new Date();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Obliczanie warto\u015bci DeltaTime, signingTime=" + signingTime
							+ ", verifyTime=" + prevVerifyTime);
				}
				// Elapsed time from signing to verification, compared with the caution period just
				// below.
				DeltaTime deltaTime = DeltaTime.calculateDeltaTime(signingTime, prevVerifyTime);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Weryfikacja DeltaTime, deltaTime=" + deltaTime
							+ ", expectedDeltaTime=" + cautionPeriod);
				}
				int compare = 0;
				// The check passes only when the elapsed time is strictly longer than the caution
				// period. A null delta, or an elapsed time equal to the period, which compares as
				// zero, fails and reports the signing time and the period.
				if (deltaTime == null
						|| (((compare = DeltaTime.compare(deltaTime, cautionPeriod)) <= 0))) {
					throw new SignatureException2(
							ErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
							DateFormatUtils.format(signingTime, "yyyy-MM-dd HH:mm:ss"),
							DateTimeUtil.formatDeltaTime(cautionPeriod));
				}
				LOG.debug("Weryfikacja DeltaTime zako\u0144czona");
			}
		}
	}
}
