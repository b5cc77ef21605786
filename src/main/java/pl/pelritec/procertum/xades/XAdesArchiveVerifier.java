/*
 * Verifies a signature at the archive (XAdES-A) level on top of the XL-level verification done by
 * the parent class, and for the XAdES-A data format appends a new archive time stamp to a
 * top-level signature. verifyElement runs the parent verification first and keeps its exception
 * instead of failing at once. It then reads step statuses from the shared signature checklist to
 * choose a path. If the signer's certificate path was already confirmed, it only decides whether
 * to add an archive time stamp. Otherwise it validates the chain of archive time stamps, re-checks
 * the older time stamps at times taken from newer ones, derives a signing date and a context date,
 * and re-verifies the certification path with the certificate and revocation values embedded in
 * the signature.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESTimeStamp;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.verification.CertPathException;
import pl.pelritec.procertum.verification.CertPathProcessingException;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;

class XAdesArchiveVerifier extends XAdESXLVerifier {
	private static final Logger logger = LoggerFactory.getLogger(XAdesArchiveVerifier.class);

	/**
	 * Builds a fresh identifier, a dash followed by a random UUID, so repeated calls hand
	 * addArchiveTimeStamp different values. The call works on the inherited document, signature
	 * and config. Each of the three checked exceptions it may throw is wrapped as
	 * EXTERNAL_EXCEPTION, with the exception's class name as the error parameter.
	 */
	private void buildArchiveStructure(XMLSignaturePolicy signaturePolicy, boolean nonRepudiation, String baseUri, URIDereferencer uriDereferencer) throws CodedException {
		String identifier = "-" + UUID.randomUUID().toString();
		try {
			logger.debug("Tworzenie struktury XAdES-A podpisu");
			SignatureUtil.addArchiveTimeStamp(document, signature, identifier, signaturePolicy, nonRepudiation, baseUri, uriDereferencer, config);
		} catch (XPathExpressionException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * A false result from validate ends in an exception carrying both the signature id and the
	 * time stamp id. Only after a successful validation are the TSA certificate checked against
	 * the policy and its path verified at nextTimeStampTime. As the log message states, a null
	 * nextTimeStampTime means the path is checked at the current time.
	 */
	private void validateArchiveTimeStamp(DOMValidateContext signatureElementValidateContext, ArchiveTimeStamp archiveTimeStamp, XMLSignaturePolicy signaturePolicy, boolean nonRepudiation, Date nextTimeStampTime) throws CodedException {
		logger.debug("Weryfikacja elementu ArchiveTimeStamp id: " + archiveTimeStamp.getId() + " sygnatury id: " + signature.getId() + ". Weryfikacja na: " + (null == nextTimeStampTime ? "czas bieżący" : nextTimeStampTime.toString()) + "");
		try {
			logger.debug("Walidacja elementu ArchiveTimeStamp id: " + archiveTimeStamp.getId() + " sygnatury id: " + signature.getId());
			if (!archiveTimeStamp.validate(signatureElementValidateContext)) {
				logger.debug("Walidacja elementu ArchiveTimeStamp id: " + archiveTimeStamp.getId() + " sygnatury id: " + signature.getId() + " nieudana");
				throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_ARCHIVE_TIME_STAMP_VALIDATION_FAILED, signature.getId(), archiveTimeStamp.getId());
			} else {
				logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
				SignaturePolicyChecker.verifyTtsCertificate(signaturePolicy, archiveTimeStamp.getTimeStampToken().getTSACertificate(), false);
				verifyTimeStampCertificate(archiveTimeStamp, signaturePolicy, false, nextTimeStampTime);
			}
		} catch (XMLSignatureException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		logger.debug("Walidacja elementu ArchiveTimeStamp id: " + archiveTimeStamp.getId() + " sygnatury id: " + signature.getId() + " zakończona");
	}

	/**
	 * Validates every archive time stamp, each one at the time of the stamp that follows it in the
	 * list, so list order decides the pairing. With stamps A1, A2, A3, A1 is checked at A2's time,
	 * A2 at A3's time, and A3 at the current time. An empty list does nothing. The first failure
	 * propagates and skips the rest.
	 */
	private void verifyTimeStampsStrict(Element sigNode, List<ArchiveTimeStamp> archiveTimestamps, XMLSignaturePolicy signaturePolicy, boolean nonRepudiation) throws CodedException {
		logger.debug("Weryfikacja wszystkich elementów ArchiveTimeStamp sygnatury id: " + signature.getId());
		for (int i = 0; i < archiveTimestamps.size(); i++) {
			if (archiveTimestamps.size() == i + 1) { // ostatni znacznik weryfikowany jest na czas bieżący
				validateArchiveTimeStamp(validateContext, archiveTimestamps.get(i), signaturePolicy, nonRepudiation, null);
			} else {
				validateArchiveTimeStamp(validateContext, archiveTimestamps.get(i), signaturePolicy, nonRepudiation, archiveTimestamps.get(i + 1).getTimeStampToken().getTime());
			}
		}
		logger.debug("Weryfikacja wszystkich elementów ArchiveTimeStamp sygnatury id: " + signature.getId() + " zakończona");
	}

	/**
	 * Reads every unsigned property stored under the timeStampToken OID and treats each as a
	 * SignatureTimeStamp. It checks the TSA certificate against the policy, then verifies the path
	 * at maxtimeDate. A CertPathException is rethrown as a UniXAdESVerifyException with the same
	 * error code and parameters.
	 */
	private void verifySignatureTimeStamps(XMLSignaturePolicy signaturePolicy, boolean nonRepudiation, Date maxtimeDate) throws CodedException {
		List unsignedProperties;

		try {
			unsignedProperties = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.timeStampToken);
			Iterator iterator = unsignedProperties.iterator();

			while (iterator.hasNext()) {
				SignatureTimeStamp signatureTST = (SignatureTimeStamp) iterator.next();
				SignaturePolicyChecker.verifyTtsCertificate(signaturePolicy, signatureTST.getTimeStampToken().getTSACertificate(), false);

				verifyTimeStampCertificate(signatureTST, signaturePolicy, false, maxtimeDate);
			}
		} catch (CertPathException e) {
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}
	}

	/**
	 * Runs two passes over unsigned properties: escTimeStamp entries are checked with the
	 * non-repudiation flag set to false, certCRLTimestamp entries with the caller's flag. Both are
	 * checked at maxtimeDate. A CodedException from either pass is logged under its OID name and
	 * rethrown unchanged, so a failure in the first pass skips the second.
	 */
	private void verifyEscAndCrlTimeStamps(
			XMLSignaturePolicy signaturePolicy,
			boolean nonRepudiation,
			Date maxtimeDate) throws CertPathException, UniXAdESVerifyException {
		List unsignedProperties;

		try {
			// escTimeStamp
			unsignedProperties = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_escTimeStamp);

			for (Iterator iterator = unsignedProperties.iterator(); iterator.hasNext(); ) {
				XAdESTimeStamp xades = (XAdESTimeStamp) iterator.next();
				SignaturePolicyChecker.verifyTtsCertificate(signaturePolicy, xades.getTimeStampToken().getTSACertificate(), false);

				verifyTimeStampCertificate(xades, signaturePolicy, false, maxtimeDate);
			}
		} catch (CodedException e) {
			logger.error("Błąd podczas weryfikacji znacznika czasu id_aa_ets_escTimeStamp", e);
			throw e;
		}

		try {
			unsignedProperties = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_certCRLTimestamp);

			for (Iterator iterator = unsignedProperties.iterator(); iterator.hasNext(); ) {
				XAdESTimeStamp xades = (XAdESTimeStamp) iterator.next();
				SignaturePolicyChecker.verifyTtsCertificate(signaturePolicy, xades.getTimeStampToken().getTSACertificate(), nonRepudiation);

				verifyTimeStampCertificate(xades, signaturePolicy, nonRepudiation, maxtimeDate);
			}
		} catch (CodedException e) {
			logger.error("Błąd podczas weryfikacji znacznika czasu id_aa_ets_certCRLTimestamp", e);
			throw e;
		}
	}

	/**
	 * Weryfikacja sygnatury na poziomie XAdES-A: po weryfikacji poziomu XL sprawdza archiwalne znaczniki czasu
	 * oraz ścieżkę certyfikacji, a dla formatu XAdES-A dodaje do sygnatury archiwalny znacznik czasu.
	 */
	@Override
	protected void verifyElement(Element sigNode, boolean counterSignature, XMLSignaturePolicy signaturePolicy, boolean nonRepudiation) throws CodedException, java.io.IOException {
		SignatureChecklist checklist = getVerificationState();
		// Registers the four steps this method may later mark as SUCCEEDED, so that status queries
		// on them later in the method refer to registered tasks.
		checklist.putTasks(new SignatureVerificationStep[]{
				SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
				SignatureVerificationStep.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
				SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION,
				SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION
		});
		CodedException verifyXlCodedException = null; // wewnętrzny błąd sygnatury, ale sygnatura na tym poziomie może być poprawna

		try {

			// Any failure from the XL level is held rather than thrown, because archive time
			// stamps may still prove the signature valid. Exceptions that are not CodedException
			// are wrapped so that one stored type covers both cases.
			super.verifyElement(sigNode, counterSignature, signaturePolicy, nonRepudiation);

		} catch (CodedException e) {
			verifyXlCodedException = e;
		} catch (Exception e) {
			verifyXlCodedException = new CodedException(e);
		}

		try {

			// Integrity, policy/structure and signer path building must have succeeded. No archive
			// time stamp can make up for a failure in them.
			checklist.require(
					TaskStatus.SUCCEEDED,
					new SignatureVerificationStep[]{
							SignatureVerificationStep.INTEGRITY_VERIFICATION,
							SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
							SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING
					}
			);

		} catch (TaskCheckException e) {

			// gdy reguly integralnosci, polityka czy budowa nie przebiegly poprawnie, nie da sie kontynuowac dalej
			if (null == verifyXlCodedException) {
				// A failed requirement with no stored exception means the checklist and the parent
				// verification disagree, which is reported as a runtime error.
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			}

			throw verifyXlCodedException;

		}

		// Enters the archive path only when none of the three signer path status checks succeeded.
		// When one did, the signer path is already confirmed and the else branch only handles
		// adding a time stamp.
		if (
				(
						true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) ||
						true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)) ||
						true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION))
				) == false
		) {

			// bez archiwalnych znaczników czasu nie ma możliwości dalszej weryfikacji
			List archiveTimestamps = SignatureUtil.listArchiveTimeStamps(signature);
			if (null == archiveTimestamps || archiveTimestamps.isEmpty()) {
				if (null == verifyXlCodedException) {
					throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
				}

				throw verifyXlCodedException;
			}

			// Failures in the archive chain are not deferred; they leave the method at once,
			// unlike the later time stamp checks.
			verifyTimeStampsStrict(sigNode, archiveTimestamps, signaturePolicy, nonRepudiation);
			ArchiveTimeStamp latestArchiveTimeStamp = SignatureUtil.getLatestArchiveTimeStamp(signature);
			SigAndRefsTimeStamp latestSigAndRefsTimeStamp = SignatureUtil.getLatestSigAndRefsTimeStamp(signature);
			RefsOnlyTimeStamp latestRefsOnlyTimeStamp = SignatureUtil.getLatestRefsOnlyTimeStamp(signature);

			// The signature time stamps are re-checked only when neither the current-status check
			// nor the X-T1-time check of their path succeeded.
			if (
					(
							true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)) ||
							true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION))
					) == false
			) {

				try {

					if (null != latestSigAndRefsTimeStamp) {
						// The SigAndRefs stamp is verified at the latest archive stamp's time. On
						// failure the exception is stored only if none is held yet, so the
						// earliest error is kept.
						verifyTimeStampCertificate(latestSigAndRefsTimeStamp, signaturePolicy, nonRepudiation, latestArchiveTimeStamp.getTimeStampToken().getTime());
						checklist.putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
					}

				} catch (CodedException e) {
					if (null == verifyXlCodedException) {
						verifyXlCodedException = e;
					}
				}

				try {

					if (null != latestRefsOnlyTimeStamp) {
						verifyTimeStampCertificate(latestRefsOnlyTimeStamp, signaturePolicy, nonRepudiation, latestArchiveTimeStamp.getTimeStampToken().getTime());
						checklist.putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
					}

				} catch (CodedException e) {
					if (null == verifyXlCodedException) {
						verifyXlCodedException = e;
					}
				}


				// A verified SigAndRefs stamp lets the signature time stamps be checked at its
				// earlier time, recorded as the X-T1 step. Without it they are checked at the
				// latest archive time, recorded as the archive step.
				if (true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
					try {

						if (null != SignatureUtil.getLatestSignatureTimeStamp(signature)) {
							verifySignatureTimeStamps(signaturePolicy, nonRepudiation, latestSigAndRefsTimeStamp.getTimeStampToken().getTime());
							checklist.putTask(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
						}

					} catch (CodedException e) {
						if (null == verifyXlCodedException) {
							verifyXlCodedException = e;
						}
					}
				} else {
					try {

						if (null != SignatureUtil.getLatestSignatureTimeStamp(signature)) {
							verifySignatureTimeStamps(signaturePolicy, nonRepudiation, latestArchiveTimeStamp.getTimeStampToken().getTime());
							checklist.putTask(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
						}

					} catch (CodedException e) {
						if (null == verifyXlCodedException) {
							verifyXlCodedException = e;
						}
					}
				}

			}

			// Picks the signing date. If any signature time stamp path check succeeded, it is the
			// earliest signature time stamp date. Otherwise it is the SigAndRefs time when that
			// stamp was verified, and otherwise the latest archive time.
			Date earliestSigningDate;
			if (
					(
							true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)) ||
							true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION)) ||
							true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION))
					) == false
			) {
				if (
						(
								true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION)) ||
								true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))
						) == false
				) {
					earliestSigningDate = latestArchiveTimeStamp.getTimeStampToken().getTime();
				} else {
					earliestSigningDate = latestSigAndRefsTimeStamp.getTimeStampToken().getTime();
				}
			} else {
				earliestSigningDate = SignatureUtil.getEarliestSignatureTimeDate(signature);
			}

			// najwcześniejszy czas spośród zweryfikowanych znaczników czasu
			Date contextDate = null;

			// A verified SigAndRefs stamp supplies the first candidate for the context date.
			if (
					true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION)) ||
					true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))
			) {
				contextDate = latestSigAndRefsTimeStamp.getTimeStampToken().getTime();
			}

			// A verified RefsOnly stamp replaces the candidate only if it is strictly earlier;
			// equal times keep the current value.
			if (
					true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION)) ||
					true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION))
			) {
				Date onlyRefsContextDate = latestRefsOnlyTimeStamp.getTimeStampToken().getTime();
				if (
						null == contextDate ||
						true == contextDate.after(onlyRefsContextDate)
				) {
					contextDate = onlyRefsContextDate;
				}
			}

			Date archiveTimeStampContextDate = latestArchiveTimeStamp.getTimeStampToken().getTime();
			// The latest archive time is always compared, so contextDate is never later than it.
			// With SigAndRefs at 10, RefsOnly at 8 and archive at 15, the result is 8. With
			// neither earlier stamp verified, it is 15.
			if (
					null == contextDate ||
					true == contextDate.after(archiveTimeStampContextDate)
			) {
				contextDate = archiveTimeStampContextDate;
			}

			// Exceptions from this path verification propagate directly and are not merged with
			// the stored exception.
			verifyCertificationPath(
					SignatureUtil.getCertificateValues(signature),
					SignatureUtil.getRevocationValues(signature),
					signaturePolicy,
					nonRepudiation,
					earliestSigningDate,
					contextDate
			);

			// Only the XAdES-A data format adds a stamp. A countersignature returns before that,
			// so only top-level signatures receive a new archive time stamp.
			if (ValidationDataFormat.XADES_A.equals(dataFormat)) {
				if (true == counterSignature) {
					logger.debug("Weryfikowana sygnatura kest kontrasygnatą. Na poziomie XAdES-A nie dodajemy do niej archiwalnego znacznika czasu");
					return;
				}

				buildArchiveStructure(signaturePolicy, nonRepudiation, validateContext.getBaseURI(), validateContext.getURIDereferencer());
			}

		} else {

			// For other formats the signature needs nothing more at this level: a stored XL
			// failure is rethrown, otherwise verification ends successfully.
			if (false == ValidationDataFormat.XADES_A.equals(dataFormat)) {
				if (null != verifyXlCodedException) {
					throw verifyXlCodedException;
				}
				return;
			}

			if (true == counterSignature) {
				logger.debug("Weryfikowana sygnatura kest kontrasygnatą. Na poziomie XAdES-A nie dodajemy do niej archiwalnego znacznika czasu");
				return;
			}

			try {

				// Adding an archive time stamp requires that the certificate and revocation values
				// step succeeded. Otherwise the stored exception, or a runtime error if none was
				// stored, stops the method before the structure is built.
				checklist.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[]{SignatureVerificationStep.CERT_AND_REV_VALUES_OK});

			} catch (TaskCheckException e) {
				if (null == verifyXlCodedException) {
					throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
				}

				throw verifyXlCodedException;
			}

			buildArchiveStructure(signaturePolicy, nonRepudiation, validateContext.getBaseURI(), validateContext.getURIDereferencer());
		}
	}

	public XAdesArchiveVerifier(InputStream signedDataStream, VerificationProperties verificationProperties, ValidationDataFormat dataFormat) throws CodedException {
		super(signedDataStream, verificationProperties, dataFormat);
		// Sets the inherited dataFormat field, which verifyElement reads to decide whether an
		// archive time stamp is added.
		this.dataFormat = dataFormat;
	}
}
