/*
 * Extends the EsC verification with the ES-X time stamps ESCTimeStamp and CertCRLTimeStamp. The
 * instance verify first runs the parent verification and holds back any error it raises. It then
 * requires that the integrity, policy/structure and path-building steps succeeded. For ES-X target
 * formats it either verifies the time stamps already present or, when neither is present and
 * adding is allowed, obtains one and attaches it to the signer. The ESC digest covers the
 * signature value, the first signature time stamp and both reference attributes, while the CertCRL
 * digest covers only the two reference attributes. All results are recorded in the checklist
 * shared with the parent, and the held-back parent error is thrown last.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.clide.Asn1Utils;
import pl.pelritec.procertum.config.ConfigManager;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.timestamp.TimeStampServiceFactory;
import pl.pelritec.procertum.timestamp.TimeStampSignerCertificates;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.TimestampTokens;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;
import pl.pelritec.procertum.util.policy.PolicyRules;
import pl.pelritec.procertum.util.policy.RevocationRequirements;
import pl.pelritec.procertum.verification.CertPathVerifierFactory;

/**
 * Klasa weryfikująca znaczniki czasu ESCTimeStamp i CertCRLTimeStamp (lub
 * dodająca je, jeśli ich brak), po uprzedniej weryfikacji podpisu.
 */
/* package */class TimestampVerifier extends EsCVerifier {

	private static final Logger logger = LoggerFactory.getLogger(TimestampVerifier.class);

	/**
	 * When false, a missing time stamp is never added; the constructor always overwrites this
	 * default.
	 */
	private boolean signedDataCheck = true;

	/**
	 * Checks a freshly obtained time-stamp token: against the policy's time-stamping rules, then
	 * the TSA certificate's path as of the token's time, with the policy's TSA revocation checks
	 * when they apply.
	 */
	static void verify(SignPolicyHash policy, boolean apply, TimeStampToken tst)
			throws CodedException, IOException, KeyStoreException, InvalidKeyException,
			NoSuchProviderException, NoSuchAlgorithmException, java.security.cert.CertificateException {
		// Policy rules for the token are checked before its TSA certificate path, so a policy
		// violation fails without any path building.
		SignaturePolicyValidator.checkTimeStampToken(policy, apply, tst);
		PolicyRules rules = new PolicyRules(policy);
		try {
			// The TSA certificate path is validated as of the token's generation time, with the
			// end-entity and CA revocation requirements that the policy rules give for the apply
			// flag.
			CertPathVerifierFactory.getInstance().verifyCertificationPath(
					TimeStampSignerCertificates.getSigningCertificate(tst),
					RevocationRequirements.getApplicableEndEnuRevReqTTS(rules, apply),
					RevocationRequirements.getApplicableCAEnuRevReqTTS(rules, apply),
					tst.getTSTInfo().getGenTime(), null);
		} catch (java.security.SignatureException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Tworzy nowy obiekt weryfikujący znaczniki czasu.
	 *
	 * @param timestampsExpected
	 *            czy weryfikowana sygnatura powinna zawierać znaczniki czasu.
	 * @param properties
	 *            właściwości weryfikacji
	 * @param targetFormat
	 *            docelowy format weryfikacji
	 * @param signedDataCheck
	 *            czy dopuszczalne jest dodawanie brakujących znaczników czasu
	 */
	/* package */TimestampVerifier(boolean timestampsExpected, VerificationProperties properties,
			SignatureFormat targetFormat, boolean signedDataCheck) {
		super(timestampsExpected, properties);
		this.signedDataCheck = signedDataCheck;
		// The target format decides which time stamp is added and whether TSA certificates are
		// checked now or at a later ES-A stage.
		this.validationDataFormat = targetFormat;
	}

	/**
	 * Weryfikuje podpis, a następnie znaczniki czasu ESCTimeStamp i
	 * CertCRLTimeStamp. Jeśli ich brak, dodaje odpowiedni znacznik dla
	 * docelowego formatu.
	 *
	 * @param signature
	 *            podpis
	 * @param signerInfo
	 *            informacje o podpisującym (SignerInfo lub CounterSignature)
	 * @param timestampCert
	 *            przekazywany do weryfikacji podpisu
	 * @param signDataCert
	 *            certyfikat wykorzystywany do weryfikacji podpisu
	 * @param digest
	 *            skrót danych wykorzystywany do weryfikacji podpisu
	 */
	@Override
	@SneakyThrows
	public void verify(SignedDataStream signature, Object signerInfo, Object timestampCert, X509Certificate signDataCert, MessageDigest digest) throws CodedException {
		SignatureChecklist checklist = getCheckList();
		// Registers the two current-time time-stamp steps in the checklist before any work starts.
		checklist.putTasks(
				SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION,
				SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION);

		// weryfikacja podpisu CAdES-BES
		CodedException exception = null;
		try {
			// Parent failures are held back so that time-stamp work can continue when the required
			// steps still succeeded; the held error is rethrown at the end.
			super.verify(signature, signerInfo, timestampCert, signDataCert, digest);
		}
		catch (CodedException ve) {
			exception = ve;
		}
		catch (Exception e) {
			exception = new CodedException(e);
		}

		try {
			// If any of these steps did not succeed, nothing else runs and the parent's error is
			// thrown; a failed step with no error is an inconsistent state and becomes a
			// RuntimeException.
			getCheckList().require(TaskStatus.SUCCEEDED,
					SignatureVerificationStep.INTEGRITY_VERIFICATION,
					SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
					SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING);
		}
		catch (TaskCheckException tsex) {
			if (null == exception) {
				// TaskCheckException musi być rzucone ze względu na wyjątek,
				// więc jeśli go nie ma, to jest to bug.
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", tsex);
			}
			else {
				throw exception;
			}
		}

		// Target formats below both ES-X levels skip all time-stamp handling.
		if ((validationDataFormat.getLevel() >= SignatureFormat.ES_X_TYPE_1.getLevel()) || (validationDataFormat.getLevel() >= SignatureFormat.ES_X_TYPE_2.getLevel())) {
			try {
				// pozwala kompilatorowi przyjąć poniższe bloki catch
				if (false) {
					throw (InvalidKeyException) null;
				}
				if (false) {
					throw (KeyStoreException) null;
				}
				if (false) {
					throw (NoSuchProviderException) null;
				}

				// Signer objects other than SignerInfo or CounterSignature leave both attributes
				// null and so take the adding branch.
				Attribute escTimestamp = null;
				Attribute certCrlTimestamp = null;
				if (signerInfo instanceof SignerInfo) {
					escTimestamp = ((SignerInfo) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_escTimeStamp);
					certCrlTimestamp = ((SignerInfo) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_certCRLTimestamp);
				}
				else if (signerInfo instanceof CounterSignature) {
					escTimestamp = ((CounterSignature) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_escTimeStamp);
					certCrlTimestamp = ((CounterSignature) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_certCRLTimestamp);
				}
				if ((null == escTimestamp) && (null == certCrlTimestamp)) {
						// brak znaczników czasu - dodajemy znacznik odpowiedni dla docelowego formatu
						if (signedDataCheck && checklist.getTaskInfo(SignatureVerificationStep.CERT_AND_REV_REFS_OK).equals(TaskStatus.SUCCEEDED)) {
							if (SignatureFormat.ES_X_TYPE_1.equals(validationDataFormat)
									|| SignatureFormat.ES_X_LONG_TYPE_1.equals(validationDataFormat)) {
								this.addEscTimeStamp(signature, signerInfo, signaturePolicy);
							}
							else if (SignatureFormat.ES_X_TYPE_2.equals(validationDataFormat)
									|| SignatureFormat.ES_X_LONG_TYPE_2.equals(validationDataFormat)) {
								this.addCertCrlTimeStamp(signature, signerInfo, signaturePolicy);
							}
						}

				}
				else {
					// If either kind of time stamp is present, both kinds are verified; a kind
					// that is absent is only logged.
					verifyTimestamps(signature, signerInfo, this.signaturePolicy);
				}

			}
			catch (InvalidKeyException e) {
				// Each of the four checked exceptions is logged with the signer certificate and
				// rethrown as SignatureException2 with EXTERNAL_EXCEPTION and the exception's
				// simple name.
				logger.error("Błąd podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signDataCert));
				throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
			}
			catch (NoSuchAlgorithmException e) {
				logger.error("Błąd podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signDataCert));
				throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
			}
			catch (KeyStoreException e) {
				logger.error("Błąd podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signDataCert));
				throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
			}
			catch (NoSuchProviderException e) {
				logger.error("Błąd podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signDataCert));
				throw new SignatureException2(e, ErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
			}
		}

		// The parent's error is thrown only after any time stamp has been added or verified, so
		// those checklist entries are still recorded.
		if (null != exception) {
			throw exception;
		}
	}

	private void verifyTimestamps(SignedDataStream signature, Object signerInfo, SignPolicyHash policy) throws CodingException, CMSException,
			IOException, NoSuchAlgorithmException, CertificateEncodingException, CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException {

		// ESC is checked first; the first failure throws and stops the CertCRL check.
		verifyEscTimeStamp(signature, signerInfo, policy);
		verifyCertCrlTimeStamp(signature, signerInfo, policy);
	}

	private void addEscTimeStamp(SignedDataStream signature, Object signerInfo, SignPolicyHash policy) throws CodingException, CMSException,
			IOException, NoSuchAlgorithmException, CertificateEncodingException, CodedException {
		logger.info("Dodawanie atrybutu ESCTimeStamp");
		// The digest reflects the signer's current unsigned attributes; the token is requested
		// through TimestampTokens with the verification properties.
		byte[] digest = computeEscDigest(signature, signerInfo);
		byte[] encodedTimeStampToken = TimestampTokens.getTimestampTokenFromHash(digest, verifyProperties);
		TimeStampToken timeStampToken = new TimeStampToken(encodedTimeStampToken);

		// The token is checked before it is attached, so a token that fails is never added to the
		// signer.
		checkNewTimeStamp(timeStampToken, digest, policy, "ESCTimeStamp", ErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);

		Attribute tst = new Attribute(OidRegistry.id_aa_ets_escTimeStamp, new ASN1Object[] { timeStampToken.toASN1Object() });

		if (signerInfo instanceof SignerInfo) {
			((SignerInfo) signerInfo).addUnSignedAttribute(tst);
		}
		else if (signerInfo instanceof CounterSignature) {
			((CounterSignature) signerInfo).addUnsignedAttributes(new Attribute[] { tst });
		}
		// Both steps can be marked succeeded because checkNewTimeStamp already checked the token's
		// integrity and its TSA path.
		getCheckList().putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);
		getCheckList().putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);
		logger.info("Dodawanie atrybutu ESCTimeStamp zakończone");
	}

	/**
	 * Checks a token just obtained for the digest, before it is attached: its imprint, its
	 * signature and, through verify, the policy and the TSA certificate path.
	 */
	private static void checkNewTimeStamp(TimeStampToken timeStampToken, byte[] digest, SignPolicyHash policy, String name,
			ErrorCode failure) throws IOException, CodedException {
		// The token's message imprint must equal the computed digest byte for byte.
		if (!Arrays.equals(timeStampToken.getTSTInfo().getMessageImprint().getHashedMessage(), digest)) {
			logger.error("Błąd weryfikacji znacznika czasu " + name + ". Skrót w znaczniku różni się od skrótu z danych");
			throw new SignatureVerificationException(failure);
		}
		try {
			// The token signature is verified with the certificate taken from the token itself,
			// then the policy and path checks run with apply set to false.
			timeStampToken.verifyTimeStampToken(TimeStampSignerCertificates.getSigningCertificate(timeStampToken));
			verify(policy, false, timeStampToken);
		}
		catch (TspVerificationException e) {
			logger.error("", e);
			throw new SignatureVerificationException(failure);
		}
		catch (GeneralSecurityException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	private void verifyEscTimeStamp(SignedDataStream signature, Object signerInfo, SignPolicyHash policy) throws CodingException, CMSException,
			IOException, NoSuchAlgorithmException, CertificateEncodingException, CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException {
		logger.info("Weryfikacja atrybutu ESCTimeStamp");
		// Each ESCTimeStamp attribute is verified on its own, and every one of them must pass.
		Attribute[] escTimeStamps = SignerAttributes.getUnsignedAttributesOfType(signerInfo, OidRegistry.id_aa_ets_escTimeStamp);
		if (escTimeStamps != null) {
			for (int i = 0; i < escTimeStamps.length; i++) {
				Attribute escTimeStamp = escTimeStamps[i];
				TimeStampToken timeStampToken = new TimeStampToken(escTimeStamp.getAttributeValue().toASN1Object());

				// The digest is recomputed from the current signature value, first signature time
				// stamp and references, so a change to any of them after stamping causes a
				// mismatch.
				byte[] calculatedDigest = computeEscDigest(signature, signerInfo);
				if (!Arrays.equals(timeStampToken.getTSTInfo().getMessageImprint().getHashedMessage(), calculatedDigest)) {
					logger.error("Błąd weryfikacji znacznika czasu ESCTimeStamp. Skrót w znaczniku różni się od skrótu z danych");
					throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
				}

				java.security.cert.X509Certificate signingCertificate = TimeStampSignerCertificates.getSigningCertificate(timeStampToken);

				try {
					timeStampToken.verifyTimeStampToken(signingCertificate);
				}
				catch (TspVerificationException e) {
					logger.error("", e);
					throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
				}
				// Integrity is marked per token only after its imprint and signature have both
				// passed.
				getCheckList().putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);

				logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");

				// Below ES-A the TSA certificate is checked now and the current-verification step
				// is marked; at ES-A or above that check and the step are left for a later stage.
				if (validationDataFormat.getLevel() < SignatureFormat.ES_A.getLevel()) {
					logger.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikację certyfikatu" + "znacznika czasu na czas bieżący");
					SignaturePolicyValidator.checkTimeStampToken(policy, false, timeStampToken);
					verifyTimeStampCertificate(signingCertificate, policy, false, null);
					getCheckList().putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);
				}
				else {
					logger.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu" + "znacznika czasu zostanie przeprowadzona"
							+ "na późniejszym etapie weryfikacji");
				}

			}
			logger.info("Weryfikacja elementu ESCTimeStamp zakończona");
		}
		else {
			logger.info("Brak elementu ESCTimeStamp w sygnaturze");
		}
	}

	/**
	 * Oblicza skrót do znacznika czasu ESCTimeStamp z wartości podpisu,
	 * pierwszego znacznika czasu podpisu oraz atrybutów CompleteCertificateRefs
	 * i CompleteRevocationRefs. Algorytm skrótu jest pobierany z konfiguracji.
	 */
	private byte[] computeEscDigest(SignedDataStream signature, Object signerInfo) throws CodingException, CMSException, IOException,
			NoSuchAlgorithmException {
		// create the digest algorithm and create a digest output stream to
		// create
		// the hash
		MessageDigest digest = MessageDigest.getInstance(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256"));
		// The stream writes only into the digest, so the pieces written below are hashed without
		// being stored. An unknown algorithm name in the configuration throws
		// NoSuchAlgorithmException.
		DigestOutputStream os = new DigestOutputStream(new NullOutputStream(), digest);

		byte[] sigValue = null;

		if (signerInfo instanceof SignerInfo)
			sigValue = ((SignerInfo) signerInfo).getSignatureValue();
		else if (signerInfo instanceof CounterSignature)
			sigValue = ((CounterSignature) signerInfo).getSignatureValue();

		// The order is fixed: signature value, first signature time stamp, certificate references,
		// then revocation references. Reordering changes the digest, and existing stamps would no
		// longer match.
		IOUtils.write(sigValue, os);

		ByteArrayOutputStream hbaos = null;
		byte[] encodedAttr2 = null;

		// pierwszy znacznik czasu podpisu
		hbaos = new ByteArrayOutputStream();
		// The token is DER-encoded and only the part returned by getValueFromTLV is hashed.
		DerCoder.encodeTo(getFirstSignatureTimeStampToken(signerInfo).toASN1Object(), hbaos);
		encodedAttr2 = hbaos.toByteArray();
		encodedAttr2 = Asn1Utils.getValueFromTLV(encodedAttr2);
		IOUtils.write(encodedAttr2, os);
		hbaos = null;
		encodedAttr2 = null;
		Attribute refs = null;
		if (signerInfo instanceof SignerInfo)
			refs = ((SignerInfo) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
		else if (signerInfo instanceof CounterSignature)
			refs = ((CounterSignature) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
		else
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		hbaos = new ByteArrayOutputStream();
		// The references attribute must be present, and callers rely on the reference check having
		// succeeded; a missing attribute fails at getAttributeValue.
		DerCoder.encodeTo(refs.getAttributeValue().toASN1Object(), hbaos);

		IOUtils.write(Asn1Utils.getValueFromTLV(hbaos.toByteArray()), os);
		hbaos = null;
		refs = null;

		if (signerInfo instanceof SignerInfo)
			refs = ((SignerInfo) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationRefs);
		else if (signerInfo instanceof CounterSignature)
			refs = ((CounterSignature) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationRefs);
		else
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		hbaos = new ByteArrayOutputStream();
		DerCoder.encodeTo(refs.getAttributeValue().toASN1Object(), hbaos);

		IOUtils.write(Asn1Utils.getValueFromTLV(hbaos.toByteArray()), os);
		// The digest is finished over all four pieces; debug logging shows it in hex.
		byte[] digestValue = os.getMessageDigest().digest();
		if (logger.isDebugEnabled()) {
			logger.debug("Skrót wyliczony dla ESCTimeStamp: " + HexUtils.bytesToHex(digestValue));
		}
		return digestValue;
	}

	private void addCertCrlTimeStamp(SignedDataStream signature, Object signerInfo, SignPolicyHash policy) throws CodingException, CMSException,
			IOException, NoSuchAlgorithmException, CertificateEncodingException, CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException {
		logger.info("Dodawanie atrybutu CertCRLTimeStamp");
		Attribute certCrlTimestamp = null;
		if (signerInfo instanceof SignerInfo)
			certCrlTimestamp = ((SignerInfo) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_certCRLTimestamp);
		else if (signerInfo instanceof CounterSignature)
			certCrlTimestamp = ((CounterSignature) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_certCRLTimestamp);
		// An existing CertCRLTimeStamp is verified instead of having a second one added.
		if (certCrlTimestamp != null) {
			logger.info("Atrybut CertCRLTimeStamp już istnieje");
			verifyCertCrlTimeStamp(signature, signerInfo, policy);
		}
		else {
			byte[] digest = computeCertCrlDigest(signature, signerInfo);
			// Unlike the ESC path, the token comes directly from TimeStampServiceFactory, without
			// the verification properties.
			byte[] encodedTimeStampToken = TimeStampServiceFactory.getInstance().getTimeStampFromHash(digest);
			TimeStampToken timeStampToken = new TimeStampToken(encodedTimeStampToken);
			checkNewTimeStamp(timeStampToken, digest, policy, "CertCRLTimeStamp", ErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
			byte[] encodedTST = timeStampToken.toByteArray();

			Attribute tst = new Attribute(OidRegistry.id_aa_ets_certCRLTimestamp, new ASN1Object[] { timeStampToken.toASN1Object() });
			if (signerInfo instanceof SignerInfo)
				((SignerInfo) signerInfo).addUnSignedAttribute(tst);
			else if (signerInfo instanceof CounterSignature)
				((CounterSignature) signerInfo).addUnsignedAttributes(new Attribute[] { tst });

			// Both steps are marked succeeded after checkNewTimeStamp passed, matching the ESC
			// adding path.
			getCheckList().putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);
			getCheckList().putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);
		}
		logger.info("Dodawanie atrybutu CertCRLTimeStamp zakończone");
	}

	private void verifyCertCrlTimeStamp(SignedDataStream signature, Object signerInfo, SignPolicyHash policy) throws CodingException,

	CMSParsingException, IOException, NoSuchAlgorithmException, CertificateEncodingException, CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException {
		logger.info("Weryfikacja elementu CertCRLTimeStamp");
		Attribute certCrlTimestamps[] = null;
		if (signerInfo instanceof SignerInfo) {
			// Other signer types leave the array null, so only the absence is logged.
			certCrlTimestamps = ((SignerInfo) signerInfo).getUnsignedAttributes(OidRegistry.id_aa_ets_certCRLTimestamp);

		}
		else if (signerInfo instanceof CounterSignature) {
			certCrlTimestamps = ((CounterSignature) signerInfo).getUnsignedAttributes(OidRegistry.id_aa_ets_certCRLTimestamp);
		}
		if (certCrlTimestamps != null) {
			for (int i = 0; i < certCrlTimestamps.length; i++) {
				Attribute certCrlTimestamp = certCrlTimestamps[i];
				TimeStampToken timeStampToken = new TimeStampToken(certCrlTimestamp.getAttributeValue().toASN1Object());

				// As in verifyEscTimeStamp, each token's imprint must match a digest recomputed
				// from the current reference attributes.
				byte[] calculatedDigest = computeCertCrlDigest(signature, signerInfo);
				if (!Arrays.equals(timeStampToken.getTSTInfo().getMessageImprint().getHashedMessage(), calculatedDigest)) {
					logger.error("Błąd weryfikacji znacznika czasu CertCRLTimeStamp. Skrót w znaczniku różni się od skrótu z danych");
					throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
				}

				java.security.cert.X509Certificate signingCertificate = TimeStampSignerCertificates.getSigningCertificate(timeStampToken);

				try {
					timeStampToken.verifyTimeStampToken(signingCertificate);
				}
				catch (TspVerificationException e) {
					logger.error("", e);
					throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
				}
				getCheckList().putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);

				logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");

				// Below ES-A the TSA certificate is checked now; otherwise the
				// current-verification step stays unmarked here.
				if (validationDataFormat.getLevel() < SignatureFormat.ES_A.getLevel()) {
					logger.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikację certyfikatu" + "znacznika czasu na czas bieżący");
					SignaturePolicyValidator.checkTimeStampToken(policy, false, timeStampToken);
					verifyTimeStampCertificate(signingCertificate, policy, false, null);
					getCheckList().putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);
				}
				else {
					logger.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu" + "znacznika czasu zostanie przeprowadzona"
							+ "na późniejszym etapie weryfikacji");
				}

			}
			logger.info("Weryfikacja elementu CertCRLTimeStamp zakończona");
		}
		else {
			logger.info("Brak elementu CertCRLTimeStamp w sygnaturze");
		}
	}

	/**
	 * Oblicza skrót do znacznika czasu CertCRLTimeStamp z atrybutów
	 * CompleteCertificateRefs i CompleteRevocationRefs.
	 */
	private byte[] computeCertCrlDigest(SignedDataStream signature, Object signerInfo) throws CodingException, IOException, NoSuchAlgorithmException {
		// Reads the same property as computeEscDigest, but defaults to SHA1 where that method
		// defaults to SHA256. For example, with the property unset, an ESC digest is 32 bytes and
		// a CertCRL digest is 20 bytes.
		MessageDigest digest = MessageDigest.getInstance(ConfigManager.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA1"));
		DigestOutputStream os = new DigestOutputStream(new NullOutputStream(), digest);

		ByteArrayOutputStream hbaos = null;
		byte[] encodedAttr2 = null;

		Attribute refs = null;

		hbaos = null;
		encodedAttr2 = null;
		if (signerInfo instanceof SignerInfo)
			refs = ((SignerInfo) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
		else if (signerInfo instanceof CounterSignature)
			refs = ((CounterSignature) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
		else
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");

		// Only the certificate references and then the revocation references are hashed, each as
		// the value part of its DER encoding; either attribute must be present.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		DerCoder.encodeTo(refs.getAttributeValue().toASN1Object(), f);
		IOUtils.write(Asn1Utils.getValueFromTLV(f.toByteArray()), os);

		refs = null;

		if (signerInfo instanceof SignerInfo)
			refs = ((SignerInfo) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationRefs);
		else if (signerInfo instanceof CounterSignature)
			refs = ((CounterSignature) signerInfo).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationRefs);
		else
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		hbaos = new ByteArrayOutputStream();
		DerCoder.encodeTo(refs.getAttributeValue().toASN1Object(), hbaos);

		IOUtils.write(Asn1Utils.getValueFromTLV(hbaos.toByteArray()), os);

		byte[] digestValue = os.getMessageDigest().digest();
		if (logger.isDebugEnabled()) {
			logger.debug("Skrót wyliczony dla CertCRLTimeStamp: " + HexUtils.bytesToHex(digestValue));
		}
		return digestValue;
	}

}
