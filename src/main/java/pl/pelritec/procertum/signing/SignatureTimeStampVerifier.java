/*
 * Verifies CMS signatures that carry signature time-stamp attributes, extending the base verifier
 * so that a signer certificate which fails the current-time status check can still be accepted at
 * the time of its earliest trusted time-stamp. verify first runs the base verification and keeps
 * any error. It then requires integrity, policy/structure and path-building tasks to have
 * succeeded. Next it either re-verifies the signer certificate at the time-stamp time or, when the
 * target level is at least ES-T and no trusted stamp exists, adds a new stamp. A stamp counts as
 * trusted only if its message imprint matches the signature value, its signature verifies against
 * the TSA certificate, the policy accepts it, and the TSA certificate verifies at the requested
 * time. State is shared through the inherited checklist, validationDataFormat, signaturePolicy,
 * verifyQualified and signingCertificate.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TSTInfo;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Date;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.timestamp.TimeStampSignerCertificates;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;

/**
 * Weryfikator podpisu opatrzonego znacznikiem czasu:
 *   <ul>
 *     <li> weryfikacja znacznika czasu podpisu </li>
 *     <li> weryfikacja certyfikatu znacznika czasu </li>
 *     <li> weryfikacja certyfikatu podpisującego </li>
 *   </ul>
 */
class SignatureTimeStampVerifier extends SignatureVerifier {

    private static final Logger logger = LoggerFactory.getLogger(SignatureTimeStampVerifier.class);

    /**
     * Tworzy instancję weryfikatora dla podpisu opatrzonego czasem. Domyślny poziom docelowy: ES-T
     */
    SignatureTimeStampVerifier(boolean verifyQualified, VerificationProperties properties) {
        super(verifyQualified, properties);
        // Assigned after the super call, so the level comparisons in verify,
        // verifySignatureTimeStamps and addSignatureTimeStamp start from ES-T unless the field is
        // changed later.
        validationDataFormat = SignatureFormat.ES_T;
    }

    /**
     * Completes verification in order: base verification, then required-task check, then
     * time-stamp fallback or stamping. The TST-time status task is registered before the base
     * verification runs and is set to SUCCEEDED only after the signer certificate passes at the
     * time-stamp time.
     */
    @Override
    @SneakyThrows
    public void verify(SignedDataStream signedData, Object signer, Object signerCertStore,
                       X509Certificate signingCertificate, MessageDigest msgDigest) throws pl.pelritec.procertum.exception.CodedException
    {
        // Holds the base verification error so it can be rethrown later, but only if the checklist
        // shows the failure cannot be recovered through a time-stamp.
        pl.pelritec.procertum.exception.CodedException verifySignedDataException = null;
        //rejestracja zadania weryfikacji statusu ścieżki certyfikatu podpisującego na czas znacznika czasu
        
        getCheckList().putTasks(new SignatureVerificationStep[]{SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION});

        try{
            /*
             * Weryfikacja podpisu w klasie bazowej - ewentualny błąd zostaje zapamiętany.
             */
            super.verify(signedData, signer, signerCertStore, signingCertificate, msgDigest);
        }
        catch (pl.pelritec.procertum.exception.CodedException cEx){
            // Errors are captured rather than propagated, because a failure that lies only in the
            // current-time status of the signer certificate may still be recovered below.
            verifySignedDataException = cEx;
        }
        catch (Exception ex){
            // Non-coded exceptions are wrapped so that one coded type can be rethrown later.
            verifySignedDataException = new pl.pelritec.procertum.exception.CodedException(ex);
        }

        /*
         * Jeśli nie powiodło się któreś z wymaganych zadań (integralność, polityka i struktura, budowa ścieżki
         * certyfikatu), błąd weryfikacji podpisu jest wyrzucany dalej
         */
        try{
            getCheckList().require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[]{
                    SignatureVerificationStep.INTEGRITY_VERIFICATION,
                    SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING
            });
        }
        catch (TaskCheckException tEx) {
            if (null == verifySignedDataException){
                // A required task failed but the base verification threw nothing, so there is no
                // original error to rethrow and the inconsistent state is reported as an unchecked
                // exception.
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", tEx);
            }
            throw verifySignedDataException;
        }

        /*
         * Jeśli weryfikacja statusu certyfikatu podpisującego na czas bieżący się nie powiodła, certyfikat
         * jest sprawdzany na czas pierwszego zaufanego znacznika czasu podpisu.
         */
        if (false == TaskStatus.SUCCEEDED.equals(getCheckList().getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))){
            // A null time is passed through to the TSA certificate verification, which
            // verifySignatureTimeStamps documents as meaning the current time.
            Date signatureDate = getFirstValidSignatureTimeStampDate(signer, null);
            // Without a trusted stamp there is no earlier time at which to accept the signer
            // certificate, so the base error stands.
            if (null == signatureDate){
                throw verifySignedDataException;
            }
            //uzyskano czas, trzeba więc przeprowadzić weryfikację certyfikatu podpisującego
            try {
                // Example: the current-status check failed and the earliest trusted stamp has
                // generation time T, so the signer certificate is verified again at T; if that
                // passes, the TST-time task is recorded as succeeded.
                verifySigningCertificate(signer, signaturePolicy, verifyQualified, signatureDate);
                getCheckList().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
            }
            catch (InvalidKeyException ex) {
                // Each of the four checked exceptions is logged with the signer subject and serial
                // number and wrapped with the EXTERNAL_EXCEPTION code.
                logger.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                throw new SignatureException2(ex, ErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
            }
            catch (KeyStoreException ex) {
                logger.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                throw new SignatureException2(ex, ErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
            }
            catch (NoSuchProviderException ex) {
                logger.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                throw new SignatureException2(ex, ErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
            }
            catch (NoSuchAlgorithmException ex) {
                logger.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));

                throw new SignatureException2(ex, ErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
            }
        }
        else {
            // The current status succeeded; a stamp is only pursued when the target level reaches
            // ES-T, which the constructor default does.
            if (validationDataFormat.getLevel() < SignatureFormat.ES_T.getLevel()){
                //poziom docelowy poniżej ES-T - znacznik czasu podpisu nie jest wymagany
                return;
            }
            //brak zaufanego znacznika czasu podpisu - zostanie dodany
            if (null == getFirstValidSignatureTimeStampDate(signer, null)){
                // The lookup found no trusted stamp, so a new one is requested for this signer.
                logger.info("Oznaczanie czasem sygnatury: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                try {
                    addSignatureTimeStamp(signer);
                    
                } catch (SignatureException2 ssex) {
                    // An already coded signature exception is rethrown unchanged, while other
                    // exceptions are wrapped with their class name as detail.
                    logger.error("B\u0142\u0105d podczas dodawania znacznika czasu podpisu", ssex);
                    throw ssex;
                } catch (Exception ex) {
                    logger.error("B\u0142\u0105d podczas dodawania znacznika czasu podpisu", ex);
                    throw new SignatureException2(ex, ErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
                }
                // The return value is not used, but the lookup runs again over the updated
                // attributes; if the new stamp is trusted, it marks both TSA path tasks as
                // succeeded in the checklist and logs the result.
                getFirstValidSignatureTimeStampDate(signer, null);
                logger.info("Oznaczanie czasem sygnatury: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate) + " zako\u0144czone");
            }
        }
    }

    /**
     * Pobiera token najwcześniejszego zaufanego znacznika czasu podpisu. Znacznik musi dotyczyć podpisu,
     * spełniać politykę podpisu, a certyfikat TSA musi przejść weryfikację na wskazany czas.
     * @param signingTime czas, na który weryfikowany jest certyfikat TSA
     * @return token pierwszego zaufanego znacznika czasu dla signer lub null, jeżeli nie znaleziono takiego
     */
    protected TimeStampToken getFirstValidSignatureTimeStampToken(Object signer, Date signingTime){
        // The best token and its generation time are kept together, and a candidate replaces them
        // only when it is strictly earlier and passes every trust check.
        TimeStampToken firstTimeStampToken = null;

        // A signer that is neither SignerInfo nor CounterSignature leaves attributes null, so the
        // method returns null instead of throwing.
        Attribute[] attributes = null;
        if (signer instanceof SignerInfo){
            attributes = ((SignerInfo) signer).getUnsignedAttributes();
        }
        else if (signer instanceof CounterSignature){
            attributes = ((CounterSignature) signer).getUnsignedAttributes();    
        }

        Date firstTimeStampDate = null;
        if (null != attributes) {
            for (Attribute attribute : attributes) {
                // Null entries in the attribute array are skipped.
                if (null == attribute){
                    continue;
                }
                boolean multipleTimeStamps = false;
                // Only signature time-stamp attributes are examined; all other unsigned attributes
                // are ignored.
                if (SignatureTimeStampToken.oid.equals(attribute.getType())){
                    if (multipleTimeStamps){
                        throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie s\u0105 aktualnie obs\u0142ugiwane");
                    }
                    multipleTimeStamps = true;

                    try {
                        //pobranie wartości atrybutu

                        AttributeValue attributeValue = attribute.getAttributeValue();
                        // The cast expects the attribute value to be parsed as
                        // SignatureTimeStampToken; any other value type raises ClassCastException,
                        // which is not caught here.
                        SignatureTimeStampToken signatureTimeStampValue = (SignatureTimeStampToken) attributeValue;

                        // The value is re-encoded to ASN.1 and parsed as a TimeStampToken to reach
                        // the TSTInfo generation time.
                        TimeStampToken tst = new TimeStampToken(signatureTimeStampValue.toASN1Object());
                        Date stDate = tst.getTSTInfo().getGenTime();

                        // Example with stamps in the order 10:00 trusted, 09:00 untrusted, 08:00
                        // trusted: 10:00 is taken first, 09:00 is earlier but fails and is
                        // dropped, and 08:00 wins. A stamp later than the current best is skipped
                        // without any checks.
                        if (null == firstTimeStampDate || stDate.before(firstTimeStampDate)) {

                            // The checks run in this order: binding to the signer, then policy,
                            // then TSA certificate. A checked failure at any step leaves the
                            // current best unchanged.
                            try {
                                /*
                                 * Czy wskazany znak czasu dotyczy podpisu (signer)
                                 */
                                verifyTimeStampAgainstSigner(tst, signer);
                                /*
                                 * Sprawdzenie znacznika czasu względem polityki podpisu
                                 */
                                SignaturePolicyValidator.checkTimeStampToken(signaturePolicy, false, tst);
                                /*
                                 * Weryfikacja certyfikatu służącego do znakowania czasem na wskazany czas
                                 */

                                java.security.cert.X509Certificate tstCert = TimeStampSignerCertificates.getSigningCertificate(tst);
                                // The TSA certificate is verified at signingTime, so the same
                                // token can be trusted for one time and rejected for another.
                                verifyTimeStampCertificate(tstCert, signaturePolicy, false, signingTime);
                                // The token and date are updated together, and only after all
                                // checks have passed.
                                firstTimeStampToken = tst;
                                firstTimeStampDate = stDate;
                            }
                            catch (SignatureVerificationException ex){
                                logger.debug("Znacznik czasu podpisu nie mo\u017ce by\u0107 uznany za zaufany", ex);

                            }
                            catch (pl.pelritec.procertum.exception.CodedException ex){
                                logger.debug("Znacznik czasu podpisu nie mo\u017ce by\u0107 uznany za zaufany", ex);
                            }
                            catch (RuntimeException ex){
                                // Unchecked exceptions abort the whole search instead of marking
                                // just this stamp as untrusted.
                                throw ex;
                            }
                            catch (Exception ex){
                                logger.debug("Znacznik czasu podpisu nie mo\u017ce by\u0107 uznany za zaufany", ex);
                            }    
                        }
                    }
                    catch (CMSParsingException ex) {
                        // A parse failure of one attribute is logged, and the loop continues with
                        // the next attribute.
                        logger.error("B\u0142\u0105d podczas znajdowania pierwszego zaufanego znacznika czasu podpisu", ex);
                    }
                    catch (CodingException ex) {
                        logger.error("B\u0142\u0105d podczas znajdowania pierwszego zaufanego znacznika czasu podpisu", ex);
                    }
                }
            }
        }
        // This side effect runs on every call that finds a trusted stamp, including the repeated
        // calls from verify.
        if (null != firstTimeStampToken){

            /*
             * Znaleziono zaufany znacznik czasu - ścieżka certyfikatu TSA uznana za zbudowaną i zweryfikowaną
             */
            java.security.cert.X509Certificate tstSigningCertificate = null;
            // A failure to extract the certificate here only removes it from the log message and
            // does not change the result.
            try {
                //certyfikat TSA tylko na potrzeby logowania
                tstSigningCertificate = TimeStampSignerCertificates.getSigningCertificate(firstTimeStampToken);
            }catch (Exception ex){
                logger.debug("", ex);
            }
            SignatureChecklist checkList = getCheckList();
            // Both TSA path tasks are recorded as succeeded because the trust checks above already
            // built and verified the TSA certificate path.
            checkList.putTask(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING, TaskStatus.SUCCEEDED);
            checkList.putTask(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
            logger.info("Znaleziono w podpisie najstarszy zaufany znacznik czasu z podpisu (cert TSA: "
                    + (tstSigningCertificate != null ? CertificateStrings.getSubjectAndSerialNumberString(tstSigningCertificate) : null) + ")");
        }
        else {
            logger.info("Nie znaleziono w podpisie zaufanego znacznika czasu z podpisu");
        }
        return firstTimeStampToken;
    }

    /**
     * Zwraca czas pierwszego zaufanego podpisu dla signer
     * @param signingTime czas, na który weryfikowany jest certyfikat TSA
     * @return czas pierwszego zaufanego podpisu dla signer lub null, jeżeli nie znaleziono takiego
     */
    protected Date getFirstValidSignatureTimeStampDate(Object signer, Date signingTime){
        Date firstTimeStampDate = null;

        // The generation time comes from the token chosen by the lookup, so it inherits that
        // method's checklist updates and its null result when no stamp is trusted.
        TimeStampToken firstTimeStampToken = getFirstValidSignatureTimeStampToken(signer, signingTime);
        if (firstTimeStampToken != null) {
            TSTInfo timeStampTokenInfo = firstTimeStampToken.getTSTInfo();
            firstTimeStampDate = timeStampTokenInfo.getGenTime();
        }
        if (null != firstTimeStampDate) {
            logger.info("Pierwsza zaufany czas podpisu odczytany ze znacznika czasu: " + firstTimeStampDate);
        }
        return firstTimeStampDate;
    }

    /**
     * Weryfikuje atrybuty SignatureTimeStamp podpisującego oraz, zależnie od poziomu docelowego,
     * certyfikaty TSA i certyfikat podpisujący.
     */

    protected void verifySignatureTimeStamps(Object signer, SignPolicyHash policy)
                throws CodingException, CMSParsingException, IOException, NoSuchAlgorithmException, CertificateEncodingException, pl.pelritec.procertum.exception.CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException
    {
        logger.info("Weryfikacja atrybutu SignatureTimeStamp");
        // Unlike the lookup, an unsupported signer type here is rejected with
        // IllegalArgumentException.
        Attribute[] unsignedAttributes = null;
        if (signer instanceof SignerInfo) {
            unsignedAttributes = ((SignerInfo)signer).getUnsignedAttributes();
        } else if(signer instanceof CounterSignature){
            unsignedAttributes = ((CounterSignature)signer).getUnsignedAttributes();
        }else{
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }
        //Weryfikacja znacznikow czasu
        for(int i = 0; i < unsignedAttributes.length; ++i){
            Attribute attribute = unsignedAttributes[i];
            ObjectID type = attribute.getType();
            // Matching is on ObjectID.timeStampToken, and each matching attribute is processed in
            // array order.
            if(type.equals(ObjectID.timeStampToken)){
                AttributeValue attributeValue = attribute.getAttributeValue();
                SignatureTimeStampToken signatureTimeStampValue = (SignatureTimeStampToken) attributeValue;
                // The imprint and signature check below runs at every target level, so a stamp
                // that does not match the signer fails this method regardless of the level.
                iaik.tsp.TimeStampToken tst = new iaik.tsp.TimeStampToken(signatureTimeStampValue.toASN1Object()); 

                /*
                 * Weryfikacja czy znacznik czasu dotyczy podpisu
                 */
                verifyTimeStampAgainstSigner(tst, signer);
                java.security.cert.X509Certificate tstCert = TimeStampSignerCertificates.getSigningCertificate(tst);

                // Below ES-A, the policy check and the TSA certificate check are done now at the
                // current time; at ES-A or above, both are deferred.
                if (validationDataFormat.getLevel() < SignatureFormat.ES_A.getLevel()){
                    /*
                     * Oczekiwany jest poziom dokumentu bez atrybutów ES-A, zatem certyfikat znacznika czasu
                     * jest weryfikowany na czas bieżący.
                     */
                    logger.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikacj\u0119 certyfikatuznacznika czasu na czas bie\u017c\u0105cy");
                    Date signingTime = null;
                    SignaturePolicyValidator.checkTimeStampToken(policy, false, tst);
                    verifyTimeStampCertificate(tstCert, policy, false,
                            signingTime//null - czas bieżący
                            );
                }
                else {
                    logger.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu" +
                            "znacznika czasu zostanie przeprowadzonana p\u00f3\u017aniejszym etapie weryfikacji");
                }
            }
        }
        //Weryfikacja certyfikatu podpisującego
        if (validationDataFormat.getLevel() < SignatureFormat.ES_X_LONG.getLevel()){
            //nie jest wymagane uzyskanie poziomu ES-X-L, weryfikacja certyfikatu podpisującego zostanie
            //przeprowadzona na czas najwcześniejszego znacznika czasu
            Date signingTime = this.getFirstSignatureTimeStampDate(signer);
            logger.debug("Poziom docelowy weryfikacji nie obejmuje ES-X-L. Przeprowadzamy weryfikacj\u0119 certyfikatu podpisuj\u0105cego " +
                    "na czas najwcze\u015bniej wystawionego znacznika czasu: " + signingTime);
            // Below ES-X-L, the signer certificate is verified at the date returned by
            // getFirstSignatureTimeStampDate; at ES-X-L or above, this check is left to a later
            // step.
            verifySigningCertificate(signer, policy, verifyQualified, signingTime);
        }else{
            logger.debug("Poziom docelowy weryfikacji obejmuje ES-X-L. Weryfikacja certyfikatu podpisuj\u0105cego " +
                    "przeprowadzona zostanie na p\u00f3\u017aniejszym etapie weryfikacji");
        }
        logger.info("Weryfikacja atrybutu SignatureTimeStamp zako\u0144czona");
    }


    /**
     * Weryfikacja znacznika czasu czy dotyczy danych podpisu
     */
    private void verifyTimeStampAgainstSigner(TimeStampToken tst, Object signer) throws NoSuchAlgorithmException, SignatureVerificationException, IOException {
        // The digest is computed with the algorithm named in the token's own message imprint, so
        // the two values are comparable.
        AlgorithmID algorithm = tst.getTSTInfo().getMessageImprint().getHashAlgorithm();
        byte[] tsHash = tst.getTSTInfo().getMessageImprint().getHashedMessage();
        byte[] sigValue = null;
        if (signer instanceof SignerInfo) {
            sigValue = ((SignerInfo)signer).getSignatureValue();
        } else if (signer instanceof CounterSignature) {
            sigValue = ((CounterSignature)signer).getSignatureValue();
        } else {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }
        // The imprint is compared against a hash of the raw signature value bytes of this
        // SignerInfo or CounterSignature, not against the signed content.
        ByteArrayInputStream sigValueStream = new ByteArrayInputStream(sigValue);
        // Example: for a SHA-256 imprint, a SHA-256 hash of the signature value is computed, and
        // any difference throws with the signer certificate subject and serial number, not the TSA
        // certificate.
        if (false == Arrays.equals(tsHash, DigestUtils.digest(sigValueStream, algorithm))) {
            logger.error("B\u0142\u0105d weryfikacji znacznika czasu SignatureTimeStamp. Skr\u00f3t w znaczniku r\u00f3\u017cni si\u0119 od skr\u00f3tu z danych");
            throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                    CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
        }

        java.security.cert.X509Certificate tstSigningCertificate = null;
        try {
            // A failure to extract the TSA certificate is reported with the same error code as an
            // imprint mismatch.
            tstSigningCertificate = TimeStampSignerCertificates.getSigningCertificate(tst);
        }
        catch (Exception ex) {
            logger.error("", ex);
            throw new SignatureVerificationException(ex, ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                    CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
        }

        try {
            // The token signature is verified with the certificate taken from the token itself;
            // trust in that certificate is checked separately by the callers.
            tst.verifyTimeStampToken(tstSigningCertificate); //sygnatura
        }
        catch (TspVerificationException ex) {
            logger.error("B\u0142\u0105d weryfikacji znacznika czasu SignatureTimeStamp. Naruszona integralno\u015b\u0107 podpisu znacznika");
            throw new SignatureVerificationException(ex, ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
                    CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));

        }
    }


    /**
     * Below ES-X-L type 1, the signer certificate is verified at the current time before stamping,
     * so a failing certificate throws and no stamp is added. At higher levels that check is
     * deferred, and the stamp is added using the signature policy and verification properties.
     */
    protected void addSignatureTimeStamp(Object signer) throws IOException, CertificateEncodingException, pl.pelritec.procertum.exception.CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException {
        if (validationDataFormat.getLevel() < SignatureFormat.ES_X_LONG_TYPE_1.getLevel()){

            logger.debug("Poziom docelowy weryfikacji nie obejmuje ES-X-L. Przeprowadzamy weryfikacj\u0119 certyfikatu podpisuj\u0105cego na czas bie\u017c\u0105cy");
            Date signingTime = /*weryfikacja certyfikatu podpisującego na czas bieżący*/ null;
            verifySigningCertificate(signer, signaturePolicy, verifyQualified, signingTime);
        }
        else {
            logger.debug("Poziom docelowy weryfikacji obejmuje ES-X-L. Weryfikacja certyfikatu podpisuj\u0105cego przeprowadzona zostanie na p\u00f3\u017aniejszym etapie weryfikacji");
        }

        SignerAttributes.addSignatureTimestamp(signer,
                                               signaturePolicy,
                                               false,
                                               verifyProperties);
    }
}
