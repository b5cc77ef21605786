/*
 * Extends the timestamp-level verifier so that a signature aiming at a level that needs
 * certificate and revocation references ends up with CompleteCertificateRefs and
 * CompleteRevocationRefs. verifyElement runs the parent chain first and holds any exception it
 * throws. It then reads the shared SignatureChecklist to decide whether to stop, rethrow, check
 * existing references or build new ones. Building re-verifies the signer certificate at the
 * earliest signature time and turns the collected certificates, CRLs and OCSP responses into
 * reference elements. Checking requires both elements and compares the certificate references with
 * the collected certificates. Success is recorded as the CERT_AND_REV_REFS_OK task.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.policy.SignaturePolicyAdapter;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;

class XadesCVerifier extends XadesTVerifier
{
    private static final Logger logger = LoggerFactory.getLogger(XadesCVerifier.class);

    /**
     * Builds and appends the XAdES-C reference properties. The signer certificate and the
     * revocation caution period are checked at the earliest signature time before any reference is
     * created, so nothing is appended when either check throws. Each checked library exception is
     * rethrown as a CodedException with EXTERNAL_EXCEPTION and the exception class name.
     */
    private void addXadesCStructure(XMLSignaturePolicy policy, boolean verifyXadesTMode) throws CodedException
    {
        try
        {
            logger.info("Tworzenie struktury XAdES-C podpisu");
            Date firstValidTimestamp = SignatureUtil.getEarliestSignatureTimeDate(signature);
            verifySignerCertificate(policy, verifyXadesTMode, firstValidTimestamp);
            SignatureUtil.verifyCautionPeriodForRevocation(crls, ocspResponses, firstValidTimestamp,
                    new SignaturePolicyAdapter(policy));
            // Both reference builders below get the same random id suffix, and each call makes a
            // new one.
            String prefix = "-" + UUID.randomUUID().toString();

            logger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu");
            // Certificate references come from the collected certificates plus the signer
            // certificate. Revocation references come from the collected CRLs and OCSP responses.
            CompleteCertificateRefs refs = SignatureUtil.createCompleteCertificateRefsFromCollection(config,
                    certificates, signerCertificate, prefix);

            CompleteRevocationRefs revRefs = SignatureUtil.createCompleteRevocationRefs(config, crls, ocspResponses,
                    prefix);

            // Only the two reference properties are appended; the two further arguments are passed
            // as null.
            signature.appendValidationRefs(refs, revRefs, null, null, extensionContext);
            logger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu zakończone");
            logger.info("Tworzenie struktury XAdES-C podpisu zakończone");
        }
        catch (CertificateEncodingException exception)
        {
            throw new CodedException(exception, ErrorCode.EXTERNAL_EXCEPTION, exception.getClass().getName());
        }
        catch (MarshalException exception)
        {
            throw new CodedException(exception, ErrorCode.EXTERNAL_EXCEPTION, exception.getClass().getName());
        }
        catch (XMLSignatureException exception)
        {
            throw new CodedException(exception, ErrorCode.EXTERNAL_EXCEPTION, exception.getClass().getName());
        }
        catch (CRLException exception)
        {
            throw new CodedException(exception, ErrorCode.EXTERNAL_EXCEPTION, exception.getClass().getName());
        }
        catch (InvalidAlgorithmParameterException exception)
        {
            throw new CodedException(exception, ErrorCode.EXTERNAL_EXCEPTION, exception.getClass().getName());
        }
        catch (NoSuchAlgorithmException exception)
        {
            throw new CodedException(exception, ErrorCode.EXTERNAL_EXCEPTION, exception.getClass().getName());
        }
        catch (CertificateException exception)
        {
            throw new CodedException(exception, ErrorCode.EXTERNAL_EXCEPTION, exception.getClass().getName());
        }
    }

    /**
     * Both reference properties are required; if either is null the structure counts as incomplete
     * and UNI_XADES_VERIFY_INCOMPLETE_XADES_C_STRUCTURE is thrown. After that, only the
     * certificate references are compared against the collected certificates, while the revocation
     * references are only checked for presence here.
     */
    private void verifyCompleteRefs(CompleteCertificateRefs completeCertificateRefs,
            CompleteRevocationRefs completeRevocationRefs, XMLSignaturePolicy policy) throws CodedException
    {
        if ((null == completeCertificateRefs) || (null == completeRevocationRefs))
        {
            logger.error("Brak elementu CompleteCertificateRefs lub CompleteRevocationRefs");
            throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_C_STRUCTURE);
        }

        verifyCompleteCertificateRefs(completeCertificateRefs, certificates);
    }

    /**
     * Reads the first value of each reference property from the unsigned properties, leaving null
     * when a property is absent. Both go to verifyCompleteRefs, so a signature missing either one
     * fails as incomplete.
     */
    private void verifyRefsFromSignature(XMLSignaturePolicy policy) throws CodedException
    {
        CompleteCertificateRefs completeCertificateRefs = null;
        CompleteRevocationRefs completeRevocationRefs = null;

        List<?> list = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_certificaterefs);

        if (list.size() > 0)
        {
            completeCertificateRefs = (CompleteCertificateRefs)list.get(0);
        }

        list = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_revocationRefs);

        if (list.size() > 0)
        {
            completeRevocationRefs = (CompleteRevocationRefs)list.get(0);
        }

        verifyCompleteRefs(completeCertificateRefs, completeRevocationRefs, policy);
    }

    /**
     * Registers CERT_AND_REV_REFS_OK and then decides from the checklist filled by the parent. The
     * method throws if required parent steps failed, or if the signer chain passed neither its
     * current nor its timestamp-time status check. It ends after the parent for a target below
     * XADES_C or for XADES_A. Otherwise it builds or verifies the reference properties.
     */
    @Override
    protected void verifyElement(Element element, boolean verifyXadesTMode, XMLSignaturePolicy policy,
            boolean verificationOnSignatureCreation) throws CodedException, java.io.IOException
    {
        CodedException catchedErrorCodeException = null;
        SignatureChecklist verificationState = getVerificationState();

        verificationState.putTasks(SignatureVerificationStep.CERT_AND_REV_REFS_OK);

        try
        {
            // Parent exceptions are held rather than thrown so that the checklist decides the
            // outcome; non-coded ones are wrapped in CodedException.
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

        // The basic verification steps of the parent verifier must have succeeded
        try
        {
            verificationState.require(TaskStatus.SUCCEEDED, SignatureVerificationStep.INTEGRITY_VERIFICATION,
                    SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING);
        }
        catch (TaskCheckException e)
        {
            // A failed required step with no held exception means a step was left unsucceeded
            // without an error being raised. Otherwise the held parent exception is the one
            // reported.
            if (null == catchedErrorCodeException)
            {
                throw new RuntimeException(
                        "One of required tasks did not succeed without throwing an exception", e);
            }
            else
            {
                throw catchedErrorCodeException;
            }
        }

        // Both signer status checks failed, for example the current status failed and the
        // signature has no valid timestamp, so this branch always ends in a throw.
        if (!TaskStatus.SUCCEEDED.equals(
                verificationState.getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
                && !TaskStatus.SUCCEEDED.equals(verificationState.getTaskInfo(
                        SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)))
        {
            // The refs check runs only for its log output: any exception it throws is logged and
            // dropped, and the method throws below either way.
            try
            {
                // po cichu weryfikujemy sam XADES-C bez struktury XADES-T
                verifyRefsFromSignature(policy);
            }
            catch (Exception e)
            {
                logger.error("", e);
            }

            if (null == catchedErrorCodeException)
            {
                throw new RuntimeException(
                        "One of required tasks did not succeed without throwing an exception");
            }
            else
            {
                throw catchedErrorCodeException;
            }
        }
        else if ((dataFormat.getLevel() < ValidationDataFormat.XADES_C.getLevel())
                || ValidationDataFormat.XADES_A.equals(dataFormat))
        {
            // nic nie robimy i tak wykonalismy wczesniej caly szereg rzeczy
            // z rodzica
            if (null == catchedErrorCodeException)
            {
                return;
            }
            else
            {
                throw catchedErrorCodeException;
            }
        }

        try
        {
            // Building or checking the references relies on the signature timestamp's certificate
            // path having been built and its current status verified by the parent.
            verificationState.require(TaskStatus.SUCCEEDED,
                    SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING,
                    SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION);
        }
        catch (TaskCheckException e)
        {
            if (null == catchedErrorCodeException)
            {
                throw new RuntimeException(
                        "One of required tasks did not succeed without throwing an exception", e);
            }
            else
            {
                throw catchedErrorCodeException;
            }
        }

        CompleteCertificateRefs completeCertificateRefs = null;
        CompleteRevocationRefs completeRevocationRefs = null;

        // The first value of each unsigned reference property is used; further values are ignored.
        List<?> list = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_certificaterefs);
        if (list.size() > 0)
            completeCertificateRefs = (CompleteCertificateRefs)list.get(0);

        list = SignatureUtil.getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_revocationRefs);
        if (list.size() > 0)
            completeRevocationRefs = (CompleteRevocationRefs)list.get(0);

        // A new structure is built only when both properties are absent. With just one present,
        // verifyCompleteRefs rejects it: for example, CompleteCertificateRefs without
        // CompleteRevocationRefs throws UNI_XADES_VERIFY_INCOMPLETE_XADES_C_STRUCTURE.
        if ((null == completeCertificateRefs) && (null == completeRevocationRefs))
        {
            // verificationOnSignatureCreation is passed on as the verifyXadesTMode argument of
            // addXadesCStructure.
            addXadesCStructure(policy, verificationOnSignatureCreation);
            verificationState.putTask(SignatureVerificationStep.CERT_AND_REV_REFS_OK,
                    TaskStatus.SUCCEEDED);
        }
        else
        {
            verifyCompleteRefs(completeCertificateRefs, completeRevocationRefs, policy);
            verificationState.putTask(SignatureVerificationStep.CERT_AND_REV_REFS_OK,
                    TaskStatus.SUCCEEDED);
        }
    }

    /**
     * The parent constructor receives the target format too; dataFormat drives the level checks in
     * verifyElement.
     */
    public XadesCVerifier(InputStream inputStream, VerificationProperties config,
            ValidationDataFormat validationDataFormat) throws CodedException
    {
        super(inputStream, config, validationDataFormat);
        this.dataFormat = validationDataFormat;
    }
}
