/*
 * Runs the parent checks, then uses the latest signature timestamp in one of two ways, recording
 * each outcome in the SignatureChecklist from getVerificationState(). If the signer chain's
 * current status check failed, getTimeStampTime supplies the timestamp's time, and the signer
 * certificate is verified again at that date. Otherwise, for targets that need it, a missing
 * timestamp is created and then verified: its own signature first, then its TSA certificate and
 * certificate path. Exceptions from the parent are held until the checklist shows whether they
 * decide the result.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;
import pl.pelritec.procertum.verification.CertPathException;

/**
 * Verifier for the XADES_T level. It adds or verifies the signature timestamp on top of the
 * XadesBesVerifier checks. When the signer certificate fails its current status check, the
 * timestamp time is used to check it again.
 */
class XadesTVerifier extends XadesBesVerifier
{
    private static final Logger logger = LoggerFactory.getLogger(XadesTVerifier.class);

    /**
     * Adds a signature timestamp whose id takes a new random suffix per call. The three checked
     * exceptions are rethrown as CodedException with EXTERNAL_EXCEPTION and the exception class
     * name.
     */
    private void addXadesTStructure(XMLSignaturePolicy policy, boolean verifyXadesTMode) throws CodedException
    {
        logger.debug("Tworzenie struktury XAdES-T podpisu");
        try
        {
            SignatureUtil.addSignatureTimeStamp(document, signature, "-" + UUID.randomUUID().toString(), policy,
                    verifyXadesTMode, config);
        }
        catch (XPathExpressionException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        logger.debug("Tworzenie struktury XAdES-T podpisu zakończone");
    }

    /**
     * First validates the timestamp's own signature, which either throws or marks
     * SIGNATURE_TST_INTEGRITY_VERIFICATION succeeded. Then it checks the TSA certificate against
     * the policy and verifies the timestamp certificate at signatureDate. A CertPathException is
     * rethrown as UniXAdESVerifyException, keeping its error code and parameters.
     */
    protected void verifyTimeStamp(XAdESTimeStamp timeStamp, XAdESSignature signature, XMLSignaturePolicy policy,
            boolean verifyXadesTMode, Date signatureDate) throws CodedException
    {
        validateTimeStampSignature(signature, timeStamp);

        try
        {
            logger.debug("Weryfikacja znacznika czasu id: " + timeStamp.getId() + " sygnatury id: " + signature.getId());
            SignaturePolicyChecker.verifyTtsCertificate(policy, timeStamp.getTimeStampToken().getTSACertificate(), false); // TODO Jaki offset?
            verifyTimeStampCertificate(timeStamp, policy, false, signatureDate);
        }
        catch (CertPathException e)
        {
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
        logger.debug("Weryfikacja znacznika czasu sygnatury id: " + signature.getId() + " zakończona");
    }

    /**
     * A false result from validate and an XMLSignatureException both end in
     * UNI_TST_TIME_STAMP_VERIFY_ERROR carrying the timestamp id. Only a true result records the
     * integrity step as succeeded.
     */
    private void validateTimeStampSignature(XAdESSignature signature, XAdESTimeStamp timeStamp)
            throws UniXAdESVerifyException
    {
        try
        {
            logger.debug("Walidacja podpisu znacznika czasu id: " + timeStamp.getId() + " sygnatury id: "
                    + signature.getId());
            if (!timeStamp.validate(validateContext))
            {
                logger.error("Walidacja podpisu znacznika czasu id: " + timeStamp.getId() + " sygnatury id: "
                        + signature.getId() + " nieudana");
                throw new UniXAdESVerifyException(ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, timeStamp.getId());
            }
            logger.debug("Walidacja podpisu znacznika czasu id: " + timeStamp.getId() + " sygnatury id: "
                    + signature.getId() + " zakończona");
            getVerificationState().putTask(SignatureVerificationStep.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                    TaskStatus.SUCCEEDED);
        }
        catch (XMLSignatureException e)
        {
            logger.error("Walidacja podpisu znacznika czasu id: " + timeStamp.getId() + " sygnatury id: "
                    + signature.getId() + " nieudana", e);
            throw new UniXAdESVerifyException(ErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, timeStamp.getId());
        }
    }

    /**
     * The order matters, because each branch below reads task statuses set by the parent and by
     * earlier steps of this method.
     */
    @Override
    protected void verifyElement(Element element, boolean verifyXadesTMode, XMLSignaturePolicy policy,
            boolean verificationOnSignatureCreation) throws CodedException, java.io.IOException
    {
        CodedException catchedErrorCodeException = null;
        SignatureChecklist verificationState = getVerificationState();

        // These tasks are registered before the parent runs so that the checks below, and those of
        // XadesCVerifier, which requires the two TST path tasks, can query them.
        verificationState.putTasks(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,
                SignatureVerificationStep.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING,
                SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION);

        try
        {
            // A parent exception is held, and wrapped in CodedException when it is not one, so the
            // checklist can decide whether it ends verification.
            super.verifyElement(element, verifyXadesTMode, policy, verificationOnSignatureCreation);
        }
        catch (CodedException e)
        {
            catchedErrorCodeException = e;
        }
        catch (Exception e)
        {
            catchedErrorCodeException = new CodedException(e);
        }

        // Podstawowe kroki weryfikacji z nadrzednego verifiera musza zakonczyc sie powodzeniem
        try
        {
            verificationState.require(TaskStatus.SUCCEEDED,
                    SignatureVerificationStep.INTEGRITY_VERIFICATION,
                    SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING);
        }
        catch (TaskCheckException e)
        {
            // A required step that did not succeed without any held exception is reported as a
            // RuntimeException; otherwise the held exception is rethrown.
            if (null == catchedErrorCodeException)
            {
                throw new RuntimeException(
                        "One of required tasks did not succeed without throwing an exception", e);
            }
            throw catchedErrorCodeException;
        }

        // The signer chain failed its current status check, so verification falls back to the
        // signature timestamp's time. For example, a signer certificate that fails its status
        // check now may still pass at the timestamp time.
        if (!TaskStatus.SUCCEEDED.equals(
                verificationState.getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)))
        {
            // Pobierz pierwszy wazny czas ze znacznika czasu z podpisu.
            Date firstValidTimestamp = getTimeStampTime(signature, null, policy, verificationOnSignatureCreation);

            // Null means there is no timestamp, or one that failed validation or verification, so
            // there is no time to fall back to.
            if (null == firstValidTimestamp)
            {
                if (null == catchedErrorCodeException)
                {
                    throw new RuntimeException(
                            "One of required tasks did not succeed without throwing an exception");
                }
                throw catchedErrorCodeException;
            }

            // getTimeStampTime returns a non-null time only after it has validated and verified
            // the timestamp, so the three timestamp tasks are marked succeeded.
            verificationState.putTask(SignatureVerificationStep.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                    TaskStatus.SUCCEEDED);
            verificationState.putTask(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING,
                    TaskStatus.SUCCEEDED);
            verificationState.putTask(
                    SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION,
                    TaskStatus.SUCCEEDED);

            try
            {
                // Weryfikacja sciezki certyfikacji na dzien pierwszego waznego znacznika czasu z podpisu.
                verifySignerCertificate(policy, verificationOnSignatureCreation, firstValidTimestamp);
                verificationState.putTask(
                        SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,
                        TaskStatus.SUCCEEDED);
            }
            catch (Exception e)
            {
                logger.error("Błąd podczas weryfikacji certyfikatu na czas ze znacznika czasu", e);
                // The held parent exception is reported, if any, not the one from this check.
                throw null != catchedErrorCodeException ? catchedErrorCodeException : new CodedException(e);
            }
            // Returns without rethrowing any held parent exception, so a signer chain that is
            // valid at the timestamp time completes verification at this level.
            return;
        }
        else if ((dataFormat.getLevel() < ValidationDataFormat.XADES_T.getLevel())
                || ValidationDataFormat.XADES_A.equals(dataFormat))
        {
            // Docelowy format nie wymaga znacznika czasu podpisu, wiec konczymy proces weryfikacji.
            if (null != catchedErrorCodeException)
            {
                throw catchedErrorCodeException;
            }
            return;
        }
        // Only the latest signature timestamp is checked.
        SignatureTimeStamp timeStamp = SignatureUtil.getLatestSignatureTimeStamp(signature);

        // When there is no timestamp, one is added and read back, and the path building and
        // integrity tasks are marked before it is verified below.
        if (null == timeStamp)
        {
            addXadesTStructure(policy, verificationOnSignatureCreation);
            timeStamp = SignatureUtil.getLatestSignatureTimeStamp(signature);
            verificationState.putTask(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING,
                    TaskStatus.SUCCEEDED);
            verificationState.putTask(SignatureVerificationStep.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                    TaskStatus.SUCCEEDED);
        }

        // A null signatureDate is passed. Any failure here propagates, so the tasks below are
        // marked succeeded only after the timestamp passes.
        verifyTimeStamp(timeStamp, signature, policy, verificationOnSignatureCreation, null);
        verificationState.putTask(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING,
                TaskStatus.SUCCEEDED);
        verificationState.putTask(
                SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION,
                TaskStatus.SUCCEEDED);
        verificationState.putTask(SignatureVerificationStep.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                TaskStatus.SUCCEEDED);
    }

    /**
     * Pobranie czasu ze znacznika czasu podpisu, o ile znacznik jest poprawny i zaufany.
     * @param signature Walidowany podpis XAdES
     * @param signatureDate Data przekazywana do weryfikacji znacznika czasu
     * @param policy Polityka
     * @param verifyXadesTMode Tryb przekazywany do weryfikacji znacznika czasu
     * @return Czas ze znacznika czasu lub null, gdy znacznika brak albo nie jest wazny
     */
    protected Date getTimeStampTime(XAdESSignature signature, Date signatureDate,
            XMLSignaturePolicy policy, boolean verifyXadesTMode)
    {
        Date timeStampTime = null;
        SignatureTimeStamp timeStamp = SignatureUtil.getLatestSignatureTimeStamp(signature);

        if (null != timeStamp)
        {
            // The timestamp signature is validated first so that an invalid one returns null at
            // once; verifyTimeStamp validates it again before its certificate checks.
            try
            {
                validateTimeStampSignature(signature, timeStamp);
            }
            catch (UniXAdESVerifyException e)
            {
                return null;
            }
            
            try
            {
                // Any exception from the certificate checks is logged and yields null; a missing
                // token also leaves the result null.
                verifyTimeStamp(timeStamp, signature, policy, verifyXadesTMode, signatureDate);
                TimeStampToken timeStampToken = timeStamp.getTimeStampToken();
                if (null != timeStampToken)
                {
                    timeStampTime = timeStampToken.getTime();
                }
            }
            catch (Exception e)
            {
                logger.error("Znacznik czasu z podpisu nie jest zaufany lub ważny", e);
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Pierwszy ważny czas ze znacznika czasu z podpisu: {}", timeStampTime);
        }
        return timeStampTime;
    }

    public XadesTVerifier(InputStream inputStream, VerificationProperties config,
            ValidationDataFormat validationDataFormat) throws CodedException
    {
        // The format is not passed to the parent constructor; it is stored here for the level
        // checks in verifyElement.
        super(inputStream, config);
        this.dataFormat = validationDataFormat;
    }
}
