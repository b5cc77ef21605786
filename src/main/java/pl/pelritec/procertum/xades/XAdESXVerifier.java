/*
 * Extends the XAdES-C verifier to the XAdES-X level, which checks or adds SigAndRefsTimeStamp and
 * RefsOnlyTimeStamp elements on top of the superclass checks. verifyElement runs the superclass
 * verification first and keeps any CodedException it throws, then requires the core checklist
 * tasks to have succeeded. If the signer path could not be confirmed, it tries to rebuild a
 * trusted verification time from the latest SigAndRefsTimeStamp and then rethrows the earlier
 * exception. Otherwise the data format picks one variant: type 1 uses SigAndRefsTimeStamp and type
 * 2 uses RefsOnlyTimeStamp. Existing stamps of that variant are verified at the current time, and
 * if there are none a new one is created. Every outcome is written to the shared
 * SignatureChecklist from getVerificationState, which later steps read back.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.verification.CertPathException;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;

/**
 * Relies on inherited state (document, signature, config, validateContext, dataFormat), so its
 * methods only work on a verifier built through the constructor.
 */
class XAdESXVerifier extends XadesCVerifier {

	protected final static Logger log = LoggerFactory.getLogger(XAdESXVerifier.class);
    

	/**
	 * Adds a RefsOnlyTimeStamp to the loaded signature through SignatureUtil, using the inherited
	 * document, signature and config.
	 */
	private void createRefsOnlyTimeStamp(XMLSignaturePolicy policy, boolean isNotAuthentiCode, String referenceValueSuffix) throws CodedException {
		try {
			log.info("Tworzenie struktury XAdES-X (RefsOnlyTimeStamp) podpisu");

			// The suffix is appended to the ids of the new elements, so repeated calls produce
			// distinct ids.
			SignatureUtil.addRefsOnlyTimeStamp(document, signature, referenceValueSuffix, policy, isNotAuthentiCode, config);
			log.info("Tworzenie struktury XAdES-X (RefsOnlyTimeStamp) podpisu zakończone");
		} catch (XPathExpressionException e) {
			// Each of the three checked library exceptions becomes an EXTERNAL_EXCEPTION
			// CodedException, with the exception class name as its parameter, so callers only
			// handle CodedException.
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Same flow as createRefsOnlyTimeStamp, but it adds a SigAndRefsTimeStamp, which is the
	 * element used by the type 1 formats.
	 */
	private void createSigAndRefsTimeStamp(XMLSignaturePolicy policy, boolean isNotAuthentiCode, String referenceValueSuffix) throws CodedException {
		try {
			log.info("Tworzenie struktury XAdES-X (SignAndRefsTimeStamp) podpisu");

			SignatureUtil.addSigAndRefsTimeStamp(document, signature, referenceValueSuffix, policy, isNotAuthentiCode, config);
			log.info("Tworzenie struktury XAdES-X (SignAndRefsTimeStamp) podpisu zakończone");
		} catch (XPathExpressionException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}	


	/**
	 * Tworzenie struktury XAdES-X podpisu
	 */
	protected void createXAdESXStructure(XMLSignaturePolicy policy, boolean isNotAuthentiCode) throws CodedException {
		// Sufiks identyfikatorów tworzonych elementów
		String referenceValueSuffix = "-" + UUID.randomUUID().toString();
		// Builds the suffix as "-" plus a random UUID, so every element id created in this call
		// shares one unique tail, for example "-" followed by 36 UUID characters.
		SignatureChecklist status = getVerificationState();
        // Type 1 formats get a SigAndRefsTimeStamp and type 2 formats get a RefsOnlyTimeStamp. For
        // any other format nothing is created and the checklist is left unchanged.
        if (isXAdesXType1()) {
            createSigAndRefsTimeStamp(policy, isNotAuthentiCode, referenceValueSuffix);
    		// A stamp that was just created is marked as passing both integrity and current-time
    		// checks without being validated again.
    		status.putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);
    		status.putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);   
        } else if (isXAdesXType2()) {
    		createRefsOnlyTimeStamp(policy, isNotAuthentiCode, referenceValueSuffix);
    		status.putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);
    		status.putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);       	
        }
	}

	/**
	 * Weryfikacja i walidacja znacznika RefsOnlyTimeStamp
	 * 
	 * @param refsOnlyTimeStamp
	 *            znacznik czasu
	 * @param policy
	 *            definicja polityki podpisu
	 * @param date
	 *            czas weryfikacji
	 */
	protected void verifyRefsOnlyTimeStamp(RefsOnlyTimeStamp refsOnlyTimeStamp, XMLSignaturePolicy policy, boolean isNotAuthentiCode, Date date) throws IOException, CodedException {
	    
        log.debug("Weryfikacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + "; czas weryfikacji: " + date);

        SignatureChecklist status = getVerificationState();
                
        try {
            log.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId());

            // Validates the stamp against the inherited validateContext. A false result stops the
            // method with an error code that carries both the signature id and the stamp id.
            if (!refsOnlyTimeStamp.validate(validateContext)) {
                log.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + " nieudana");

                throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_REFS_ONLY_TIME_STAMP_VALIDATION_FAILED, signature.getId(), refsOnlyTimeStamp.getId());
            }

            // Integrity is recorded before the certificate checks run, so a later certificate
            // failure still leaves this task marked SUCCEEDED.
            status.putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);

            log.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");

            // Checks the TSA certificate against the signature policy first, and then checks the
            // full timestamp certificate at the given date. Callers in this class pass null when
            // they mean the current time.
            SignaturePolicyChecker.verifyTtsCertificate(policy, refsOnlyTimeStamp.getTimeStampToken().getTSACertificate(), false);
            verifyTimeStampCertificate((XAdESTimeStamp) refsOnlyTimeStamp, policy, isNotAuthentiCode, date);
        }        
        catch (XMLSignatureException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (CertPathException e) {
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }

        log.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + " zakończona");
        
		log.debug("Weryfikacja elementu RefsOnlyTimeStamp id: " + refsOnlyTimeStamp.getId() + " sygnatury id: " + signature.getId() + " zakończona");
	}

	/**
	 * Weryfikacja i walidacja znacznika SigAndRefsTimeStamp
	 * 
	 * @param sigAndRefsTimeStamp
	 *            znacznik czasu
	 * @param policy
	 *            definicja polityki podpisu
	 * @param date
	 *            czas weryfikacji
	 */
	protected void verifySigAndRefsTimeStamp(SigAndRefsTimeStamp sigAndRefsTimeStamp, XMLSignaturePolicy policy, boolean isNotAuthentiCode, Date date) throws IOException, CodedException {
		// Mirrors verifyRefsOnlyTimeStamp step for step, except that it validates a
		// SigAndRefsTimeStamp and records the SIG_AND_REFS integrity task.
		log.debug("Weryfikacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId() + " sygnatury id: " + signature.getId() + "; czas weryfikacji: " + date);

		SignatureChecklist status = getVerificationState();
		
        try {			
			log.debug("Walidacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId() + " sygnatury id: " + signature.getId());

			if (!sigAndRefsTimeStamp.validate(validateContext)) {
				log.debug("Walidacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId() + " sygnatury id: " + signature.getId() + " nieudana");

				throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_SIG_AND_REFS_TIME_STAMP_VALIDATION_FAILED, signature.getId(), sigAndRefsTimeStamp.getId());
			}

			// Like the RefsOnly variant, this task stays SUCCEEDED even if the TSA certificate
			// checks below throw.
			status.putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);
			
			log.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
			
			SignaturePolicyChecker.verifyTtsCertificate(policy, sigAndRefsTimeStamp.getTimeStampToken().getTSACertificate(),false);
			verifyTimeStampCertificate((XAdESTimeStamp) sigAndRefsTimeStamp, policy, isNotAuthentiCode, date);
		}
		catch (XMLSignatureException e) {
			throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch (CertPathException e) {
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}

        log.debug("Walidacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId() + " sygnatury id: " + signature.getId() + " zakończona");
        
        log.debug("Weryfikacja elementu SigAndRefsTimeStamp id: " + sigAndRefsTimeStamp.getId() + " sygnatury id: " + signature.getId() + " na czas " + date + " zakończona");
        
	}

	/**
	 * Weryfikacja elementu id_aa_ets_escTimeStamp
	 * Pobranie z niego czasu wygenerowania, jeśli jest okresowo ważny
	 * 
	 * @param xadesSignature
	 * @param verificationTime
	 * @param policy
	 * @param isNotAuthentiCode
	 * 
	 * @return czas ze znacznika czasu lub null
	 */
	protected Date getEscTimeStampTime(XAdESSignature xadesSignature, Date verificationTime, XMLSignaturePolicy policy, boolean isNotAuthentiCode) {
		// Returns null when the signature has no SigAndRefsTimeStamp, when verification fails, or
		// when the stamp has no token. It never throws a CodedException or an IOException to the
		// caller.
		Date escTimeStampTime = null;
		// Only the latest SigAndRefsTimeStamp picked by SignatureUtil is considered; earlier ones
		// are never tried as a fallback.
		SigAndRefsTimeStamp escTimeStamp = SignatureUtil.getLatestSigAndRefsTimeStamp(xadesSignature);

		try {
			if (null != escTimeStamp) {
				// The generation time is read only after verification succeeds, so any returned
				// date comes from a stamp that passed validation and certificate checks at
				// verificationTime.
				verifySigAndRefsTimeStamp(escTimeStamp, policy, isNotAuthentiCode, verificationTime);

				TimeStampToken timeStampToken = escTimeStamp.getTimeStampToken();

				if (null != timeStampToken) {
					escTimeStampTime = timeStampToken.getTime();
				}
			}
		} 
		catch (UniXAdESVerifyException e) {
			if (log.isDebugEnabled()) {
				log.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
			}
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
			}
		} catch (CodedException e) {
			if (log.isDebugEnabled()) {
				log.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Pierwszy ważny czas ze znacznika 'id_aa_ets_escTimeStamp': " + escTimeStampTime);
		}

		return escTimeStampTime;
	}
	
	/**
	 * Weryfikacja elementu id_aa_ets_certCRLTimestamp
	 * Pobranie z niego czasu wygenerowania, jeśli jest okresowo ważny
	 * 
	 * @param xadesSignature
	 * @param verificationTime
	 * @param policy
	 * @param isNotAuthentiCode
	 * 
	 * @return czas ze znacznika czasu lub null
	 */
	protected Date getCertCRLTimeStampTime(XAdESSignature xadesSignature, Date verificationTime, XMLSignaturePolicy policy, boolean isNotAuthentiCode) {
		// Same contract as getEscTimeStampTime, applied to the latest RefsOnlyTimeStamp.
		Date certCrlTimeStampTime = null;
		RefsOnlyTimeStamp certCrlTimeStamp = SignatureUtil.getLatestRefsOnlyTimeStamp(xadesSignature);

        try {
    	    if (null != certCrlTimeStamp) {
    	        // A verification failure jumps past the token read, so the result stays null
    	        // rather than holding an unverified time.
    	        verifyRefsOnlyTimeStamp(certCrlTimeStamp, policy, isNotAuthentiCode, verificationTime);
    
                TimeStampToken timeStampToken = certCrlTimeStamp.getTimeStampToken();
    
                if (null != timeStampToken) {
                    certCrlTimeStampTime = timeStampToken.getTime();
                }
            }
        } 
		catch (UniXAdESVerifyException e) {
			if (log.isDebugEnabled()) {
				log.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub ważny", e);
			}
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub ważny", e);
			}
		} catch (CodedException e) {
			if (log.isDebugEnabled()) {
				log.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub ważny", e);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Pierwszy ważny czas ze znacznika 'id_aa_ets_certCRLTimestamp': " + certCrlTimeStampTime);
		}

		return certCrlTimeStampTime;
	}	
	
	/**
	 * Weryfikacja wszystkich znaczników czasu typu RefsOnlyTimeStamp i SigAndRefsTimeStamp
	 * na czas bieżący
	 * 
	 * @param xadesSignatureElement
	 * @param unfiedObjects
	 * @param policy
	 * @param isNotAuthentiCode
	 */
	private void verifyAllTimeStamps(Element xadesSignatureElement, List<XMLStructure> unfiedObjects, XMLSignaturePolicy policy, boolean isNotAuthentiCode) throws IOException, CodedException {
        // Strict variant: the first stamp that fails stops the loop and its exception reaches the
        // caller, so later stamps are not checked.
        log.debug("Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId());

        SignatureChecklist status = getVerificationState();
			
		// Items that are neither RefsOnlyTimeStamp nor SigAndRefsTimeStamp are skipped.
		for (XMLStructure unifiedObject : unfiedObjects) {
			if (unifiedObject instanceof RefsOnlyTimeStamp) {
				// Passing a null date checks the stamp certificate at the current time. The
				// CURRENT task is recorded only after the check passes.
				verifyRefsOnlyTimeStamp((RefsOnlyTimeStamp) unifiedObject, policy, isNotAuthentiCode, null);
				status.putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);
			}
			else if (unifiedObject instanceof SigAndRefsTimeStamp) {
				verifySigAndRefsTimeStamp((SigAndRefsTimeStamp) unifiedObject, policy, isNotAuthentiCode, null);
				status.putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);
			}
		}
		
        log.debug("Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId() + " zakończona");
	}

	/**
	 * Weryfikacja wszystkich znaczników czasu typu RefsOnlyTimeStamp i SigAndRefsTimeStamp
	 * na czas bieżący; znaczniki, które nie przejdą weryfikacji, są pomijane
	 * 
	 * @param xadesSignatureElement
	 * @param unifiedObjects
	 * @param policy
	 * @param isNotAuthentiCode
	 */
	private void tryVerifyAllTimeStamps(Element xadesSignatureElement, List<XMLStructure> unifiedObjects, XMLSignaturePolicy policy, boolean isNotAuthentiCode) {
        // Lenient variant: each stamp is tried on its own and failures are only logged. A CURRENT
        // task therefore turns SUCCEEDED if at least one stamp of that type passes.
        log.debug("Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId());

        SignatureChecklist status = getVerificationState();
			
		for (XMLStructure unifiedObject : unifiedObjects) {
			if (unifiedObject instanceof RefsOnlyTimeStamp) {
				// Exceptions are caught per stamp so that one bad stamp does not stop the
				// remaining ones from being tried.
				try {
					verifyRefsOnlyTimeStamp((RefsOnlyTimeStamp) unifiedObject, policy, isNotAuthentiCode, null);
					status.putTask(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);
				} catch (UniXAdESVerifyException e) {
					log.debug("Znacznik RefsOnlyTimeStamp nie może być zaufany na czas bieżący");
				} catch (IOException e) {
					log.debug("Znacznik RefsOnlyTimeStamp nie może być zaufany na czas bieżący");
				} catch (CodedException e) {
					log.debug("Znacznik RefsOnlyTimeStamp nie może być zaufany na czas bieżący");
				}
			}
			else if (unifiedObject instanceof SigAndRefsTimeStamp) {
				try {
					verifySigAndRefsTimeStamp((SigAndRefsTimeStamp) unifiedObject, policy, isNotAuthentiCode, null);
					status.putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);
				} catch (UniXAdESVerifyException e) {
					log.debug("Znacznik SigAndRefsTimeStamp nie może być zaufany na czas bieżący");
				} catch (IOException e) {
					log.debug("Znacznik SigAndRefsTimeStamp nie może być zaufany na czas bieżący");
				} catch (CodedException e) {
					log.debug("Znacznik SigAndRefsTimeStamp nie może być zaufany na czas bieżący");
				}
			}
		}
		
        log.debug("Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + signature.getId() + " zakończona");
	}

	
	/**
	 * Order matters here. The superclass results must exist before any X-level checks read the
	 * checklist, and any exception from the superclass is held back so the X-level steps can still
	 * run.
	 */
	@Override
	protected void verifyElement(Element rootXAdESSignatureElement, boolean allowMD5inHashes, XMLSignaturePolicy policy, boolean isNotAuthentiCode) throws CodedException, IOException {
	    SignatureChecklist status = getVerificationState();
        // Registers the three X-level steps in the checklist before the superclass runs.
        status.putTasks(new SignatureVerificationStep[] {SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION,
        SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION});

		// Holds the first failure from the superclass; the later branches decide whether to
		// rethrow it.
		CodedException exceptionThrownAtTaskLevel = null;

		try {
            super.verifyElement(rootXAdESSignatureElement, allowMD5inHashes, policy, isNotAuthentiCode);
		}
		catch (CodedException e) {
			exceptionThrownAtTaskLevel = e;
		}
		catch (Exception e) {
			// Non-coded exceptions from the superclass are wrapped, so only a CodedException is
			// ever held here.
			exceptionThrownAtTaskLevel = new CodedException(e);
		}
		
		
		try {
		    // Jeśli przynajmniej jedno z poniższych zadań nie zostało wykonane, to weryfikacja jest niekompletna - przekazujemy wyjątek wygenerowany wcześniej
		    status.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[] {SignatureVerificationStep.INTEGRITY_VERIFICATION, 
		            SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING});
		}
		catch (TaskCheckException e) {
	        // A failed required task with no exception recorded means the checklist and the thrown
	        // exceptions disagree, which is reported as a RuntimeException.
	        if (exceptionThrownAtTaskLevel == null) {
	            throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
	        }
	        
	        throw exceptionThrownAtTaskLevel;
		}
		
	
		// The escTimeStamp values are SigAndRefsTimeStamp stamps and the certCRLTimestamp values
		// are RefsOnlyTimeStamp stamps. Either lookup may return null, so both are merged into l3
		// with null guards.
		final List l1 = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_escTimeStamp);
		final List l2 = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_certCRLTimestamp);
		final List l3 = new ArrayList();
		
		if (null != l1) {
	           l3.addAll(l1);
		}
		if (null != l2) {
	           l3.addAll(l2);
		}
		
		/* Weryfikacja znaczników czasowych dla certyfikatów (id_aa_ets_escTimeStamp, id_aa_ets_certCRLTimestamp)
		 * jest wykonywana tylko, gdy statusy poniższych zadań są różne od SUCCEEDED
		 */
		if (false == TaskStatus.SUCCEEDED.equals(getVerificationState().getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
		    false == TaskStatus.SUCCEEDED.equals(getVerificationState().getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
		    // Checks every stamp of both kinds leniently, so this step can mark
		    // SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION as SUCCEEDED for the condition that
		    // follows.
		    tryVerifyAllTimeStamps(rootXAdESSignatureElement, l3, policy, isNotAuthentiCode);
		                      	
    		/* Jeśli znaczniki czasu podpisu są prawidłowe, a ścieżka certyfikacji znacznika podpisu
    		 * nie jest potwierdzona na czas bieżący, czas weryfikacji wyznaczany jest
    		 * ze znacznika id_aa_ets_escTimeStamp
    		 */
    		if (false == TaskStatus.SUCCEEDED.equals(status.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
    		    true == TaskStatus.SUCCEEDED.equals(status.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_INTEGRITY_VERIFICATION)) && 
    		    true == TaskStatus.SUCCEEDED.equals(status.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING)) &&
    		    true == TaskStatus.SUCCEEDED.equals(status.getTaskInfo(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))) {

                /* Pobranie czasu znacznika id_aa_ets_escTimeStamp weryfikowanego na czas bieżący */
                Date escTSTime = getEscTimeStampTime(signature, null, policy, isNotAuthentiCode);

                // The esc stamp passed at the current time, so its generation time is taken as a
                // trusted point at which the signature timestamp is checked.
                if (null != escTSTime) {
                    status.putTask(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, TaskStatus.SUCCEEDED);

                    /* Czas id_aa_ets_escTimeStamp poprawny, więc wyznaczamy na ten czas czas ze znacznika podpisu */
                    Date signatureTSTime = getTimeStampTime(signature, escTSTime, policy, isNotAuthentiCode);
                    // If the signature timestamp holds at the esc time, the signer certificate is
                    // checked at the signature timestamp time. Success marks the X-T1 task and the
                    // signer path task as SUCCEEDED.
                    if (null != signatureTSTime) {
                        status.putTask(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);

                        
                        /* Weryfikacja certyfikatu */
                        this.verifySignerCertificate(policy, isNotAuthentiCode, signatureTSTime);
                        
                        // This block only adds checklist results; it then falls through to rethrow
                        // the exception from the superclass.
                        status.putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
                    }
                }
    		}

    		/* Weryfikacja niekompletna - przekazanie wyjątku wygenerowanego wcześniej */
            throw exceptionThrownAtTaskLevel;
		}

		// Formats other than the X types end here: the method returns normally if the superclass
		// passed, and otherwise rethrows its exception.
		if (!isXAdesXType1() && !isXAdesXType2()) {
            if (exceptionThrownAtTaskLevel == null) {
                return;
            }
            throw exceptionThrownAtTaskLevel;
		}

        // The X-level stamps are checked or created only once the signature timestamp is valid and
        // the certificate and revocation references are confirmed.
        try {
            status.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[] {SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING, 
                    SignatureVerificationStep.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                    SignatureVerificationStep.CERT_AND_REV_REFS_OK});
        }
        catch (TaskCheckException e) {
            if (exceptionThrownAtTaskLevel == null) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }
            
            throw exceptionThrownAtTaskLevel;
        }
            
        // Type 1 reads only l1 and type 2 reads only l2. Stamps of the other kind are ignored in
        // this strict pass.
        if (isXAdesXType1()) {
             // Existing stamps are verified strictly. An empty or null list means the signature is
             // extended with a newly created stamp instead.
             if (null != l1 &&  l1.size() > 0) {
        		verifyAllTimeStamps(rootXAdESSignatureElement, l1, policy, isNotAuthentiCode);
             }
             else {
                createXAdESXStructure(policy, isNotAuthentiCode);
             }
        } else if (isXAdesXType2()) {
            if (null != l2 &&  l2.size() > 0) {
                verifyAllTimeStamps(rootXAdESSignatureElement, l2, policy, isNotAuthentiCode);
            }
            else {
                createXAdESXStructure(policy, isNotAuthentiCode);
            }
        }                  
	}
	

	/**
	 * Stores the requested format in the inherited dataFormat field after the superclass
	 * constructor runs, because the type checks below read that field.
	 */
	public XAdESXVerifier(InputStream signatureStream, VerificationProperties config, ValidationDataFormat format) throws CodedException {
		super(signatureStream, config, format);
		this.dataFormat = format;
	}

	/**
	 * True for the plain and LONG type 1 formats, which use SigAndRefsTimeStamp.
	 */
	private boolean isXAdesXType1() {
	    return ValidationDataFormat.XADES_X_TYPE_1.equals(dataFormat) || ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(dataFormat);
	}
	
	/**
	 * True for the plain and LONG type 2 formats, which use RefsOnlyTimeStamp.
	 */
	private boolean isXAdesXType2() {
	    return ValidationDataFormat.XADES_X_TYPE_2.equals(dataFormat) ||  ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(dataFormat);
	}	
	
}
