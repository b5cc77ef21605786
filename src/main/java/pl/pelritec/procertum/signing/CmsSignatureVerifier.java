/*
 * Verifies one CMS signer or countersignature with a given certificate. verify() first checks that
 * the digest algorithm is supported. It then checks the signature value with the certificate's
 * public key: a SignerInfo through the SignedDataStream by its position, a CounterSignature
 * against its parent. When verify() returns normally, it marks INTEGRITY_VERIFICATION as succeeded
 * in the checklist. The two verifyCounterSignature overloads check a countersignature against its
 * parent, then recurse into every countersignature held in its unsigned attributes, using the
 * certificate found in the stream for each. Before each recursion they check that certificate's
 * intended use.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.AlgorithmChecker;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;
import pl.pelritec.procertum.util.checklist.TaskStatus;

/**
 * Weryfikator podpisów CMS/CAdES: sprawdza obsługę algorytmu skrótu,
 * integralność podpisu lub kontrasygnaty oraz kontrasygnaty zagnieżdżone.
 */
class CmsSignatureVerifier extends AbstractSignatureVerifier {

    private final static Logger log = LoggerFactory.getLogger(CmsSignatureVerifier.class);

    /**
     * When true, each nested countersigner found by verifyCounterSignature must pass
     * CertificateValidator.isQualified; when false it must pass isForDigitalSignature. verify()
     * itself does not read this flag.
     */
    protected boolean verifyQualified = false;

    /**
     * Domyślny konstruktor
     */
    public CmsSignatureVerifier() {
    }

    /**
     * Konstruktor z żądaniem weryfikacji certyfikatu kwalifikowanego
     * certyfikatu cyfrowego podpisu
     *
     * @param verifyQualified    <tt>true</tt> żąda kwalifikacji certyfikatu
     */
    public CmsSignatureVerifier(boolean verifyQualified) {
        this.verifyQualified = verifyQualified;
    }

    /**
     * Weryfikuje podany obiekt, który może być typu
     * {@link iaik.cms.SignerInfo} lub {@link iaik.cms.attributes.CounterSignature}.
     *
     * @param sds         strumień obiektu przechowującego co najmniej 1 podpis CMS
     * @param signer      weryfikowany obiekt
     * @param parent      obiekt nadrzędny dla weryfikowanej kontrasygnaty ({@link iaik.cms.SignerInfo} lub {@link iaik.cms.attributes.CounterSignature})
     * @param signingCertificate certyfikat podpisującego
     * @param digest      obiekt realizujący algorytm skrótu
     */
    @Override
    public void verify(SignedDataStream sds, Object signer, Object parent, X509Certificate signingCertificate, MessageDigest digest) throws CMSSignatureException, CodedException {
        // Runs before any state is touched, so a call with the wrong signer type leaves
        // signingCertificate unchanged.
        if (!(signer instanceof SignerInfo) && !(signer instanceof CounterSignature)) {

            throw new IllegalArgumentException("signer must be instance of SignerInfo or CounterSignature");
        }

        // A countersignature signs over the signature it counters, so its value cannot be checked
        // without that parent; for a SignerInfo the parent argument is not read.
        if ((signer instanceof CounterSignature) && (parent == null)) {
            throw new IllegalArgumentException("parameter parent cannot be null if signer is instance of CounterSignature");
        }

        // Assigned before the digest and signature checks, so the field holds this certificate
        // even when one of those checks then throws.
        this.signingCertificate = signingCertificate;
        // 1 Sprawdzenie obsługi algorytmu skrótu
        checkDigestAlgorithm(signer);
        if (signer instanceof SignerInfo) {
            // 2 Weryfikacja podpisu SignerInfo
            if (isVerifyIntegrityEnabled()) {
                // The stream verifies signers by position, so the SignerInfo is first mapped to
                // its index in sds.getSignerInfos() using equals.
                sds.verify(signingCertificate.getPublicKey(), getSignerInfoIndex((SignerInfo) signer, sds));
            }
            // Only reached when no exception was thrown; when isVerifyIntegrityEnabled() is false
            // the step is still recorded as succeeded without a cryptographic check.
            getCheckList().putTask(SignatureVerificationStep.INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);
        } else if (signer instanceof CounterSignature) {
            // 2 Weryfikacja kontrasygnaty
            CounterSignature sigToVerify = (CounterSignature) signer;
            // 3 Weryfikacja kontrasygnaty względem podpisu nadrzędnego
            if (isVerifyIntegrityEnabled()) {
                // The CMS library's verify has one overload per parent type, so the cast picks the
                // matching one; a parent of any other type matches neither branch and no value is
                // compared.
                if (parent instanceof SignerInfo) {
                    if (!sigToVerify.verify(signingCertificate.getPublicKey(), (SignerInfo) parent)) {
                        // A false result is turned into an exception carrying the countersigner's
                        // identifier, so callers handle bad values and parse errors along one
                        // thrown path.
                        throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", sigToVerify.getSignerIdentifier());
                    }
                } else if (parent instanceof CounterSignature) {
                    if (!sigToVerify.verify(signingCertificate.getPublicKey(), (CounterSignature) parent)) {
                        throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", sigToVerify.getSignerIdentifier());
                    }
                }
            }

            getCheckList().putTask(SignatureVerificationStep.INTEGRITY_VERIFICATION, TaskStatus.SUCCEEDED);
            log.info("Weryfikacja integralności podpisu przeprowadzona pomyślnie");

        }

    }

    /**
     * Reads the digest AlgorithmID from either signer type and hands its OID string to
     * AlgorithmChecker.checkSupportedAlgorithm; this method declares only CodedException for a
     * rejected algorithm.
     */
    private void checkDigestAlgorithm(Object signerInfo) throws CodedException {

        AlgorithmID digestAlgorithm = null;
        if (signerInfo instanceof SignerInfo) {
            digestAlgorithm = ((SignerInfo) signerInfo).getDigestAlgorithm();
        } else if (signerInfo instanceof CounterSignature) {
            digestAlgorithm = ((CounterSignature) signerInfo).getDigestAlgorithm();
        }
        AlgorithmChecker.checkSupportedAlgorithm(digestAlgorithm.getAlgorithm().getID());
    }


    /**
     * Weryfikuje kontrasygnatę oraz wszystkie kontrasygnaty do niej dołączone.
     *
     * @param sds        struktura podpisu do której jest dodana kontrasygnatura
     * @param counterSig podpis kontrasygnaturowy
     * @param signer     certyfikat do weryfikacji
     * @param si         sygnatariusz nadrzędny dla weryfikowanego
     * @throws CertificateException
     * @throws CodedException           gdy podpis lub certyfikat niepoprawny
     * @throws CMSSignatureException
     */
    protected void verifyCounterSignature(SignedDataStream sds, CounterSignature counterSig,
                                          java.security.cert.X509Certificate signer, SignerInfo si)
            throws CMSSignatureException, CertificateException, CodedException {

        // Checks this countersignature against the SignerInfo it counters; a false result becomes
        // SignatureException2 with the signer-verification error code and the countersigner's
        // identifier.
        if (!counterSig.verify(signer.getPublicKey(), si)) {
            log.error("Błąd podczas weryfikacji kontrasygnaty: {}", counterSig.getSignerIdentifier());
            throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, counterSig.getSignerIdentifier().toString());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Poprawnie zweryfikowano kontrasygnatę: {}", counterSig.getSignerIdentifier());
            }
        }
        // Nested countersignatures are stored as unsigned attributes of this countersignature; a
        // null array means there are none and the recursion ends here.
        Attribute[] counterCtrAttributes = counterSig.getUnsignedAttributes();
        if (counterCtrAttributes != null) {
            for (int i = 0; i < counterCtrAttributes.length; i++) {
                // Only countersignature attributes are followed; timestamps and other unsigned
                // attributes are skipped.
                if (counterCtrAttributes[i].getType().equals(ObjectID.countersignature)) {
                    // O ile to kontrasygnatura ;-)
                    CounterSignature currCounterSig = (CounterSignature) counterCtrAttributes[i].getAttributeValue();
                    CertificateIdentifier currCounterSigID = currCounterSig.getSignerIdentifier();
                    // The nested signer's certificate must be in the stream's own certificate set,
                    // looked up by its identifier; without it the chain cannot be checked and
                    // CERTIFICATE_NOT_FOUND is raised.
                    X509Certificate currCounterSigner = CadesUtils.getCertificate(sds, currCounterSigID);
                    if (null == currCounterSigner) {
                        throw new SignatureException2(ErrorCode.CERTIFICATE_NOT_FOUND, currCounterSigID.toString());
                    }

                    // Sprawdzenie przeznaczenia certyfikatu
                    if (verifyQualified) {
                        // In qualified mode a certificate that fails is reported with the
                        // non-repudiation error code, naming its subject and serial number.
                        if (!CertificateValidator.isQualified(currCounterSigner)) {
                            throw new SignatureException2(ErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
                                    CertificateStrings.getSubjectAndSerialNumberString(currCounterSigner));
                        }
                    } else {
                        if (!CertificateValidator.isForDigitalSignature(currCounterSigner)) {
                            throw new SignatureException2(ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                                    CertificateStrings.getSubjectAndSerialNumberString(currCounterSigner));
                        }
                    }
                    try {
                        // Recurses into the CounterSignature overload with counterSig as the
                        // parent, so chains of any depth are covered. For example, with SignerInfo
                        // → A → B, this call checks A against the SignerInfo, and the recursion
                        // checks B against A.
                        verifyCounterSignature(sds, currCounterSig, currCounterSigner, counterSig);
                    } catch (SignatureException e) {
                        log.error("Błąd podczas weryfikacji kontrasygnaty: " + currCounterSigID.toString());
                        // Rewraps the failure with the identifier of the nested countersigner
                        // being checked, keeping the cause.
                        throw new SignatureException2(e,
                                ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, currCounterSigID.toString());
                    }
                }
            }
        }
    }

    /**
     * Weryfikuje kontrasygnatę oraz wszystkie kontrasygnaty do niej dołączone.
     *
     * @param sds         struktura podpisu do której jest dodana kontrasygnatura
     * @param counterSig  podpis kontrasygnaturowy
     * @param signer      certyfikat do weryfikacji
     * @param counterSign sygnatariusz nadrzędny dla weryfikowanego
     * @throws CertificateException
     * @throws CodedException           gdy podpis lub certyfikat niepoprawny
     * @throws CMSSignatureException
     */
    protected void verifyCounterSignature(SignedDataStream sds, CounterSignature counterSig,
                                          java.security.cert.X509Certificate signer, CounterSignature counterSign)
            throws CMSSignatureException, CertificateException, CodedException {

        // Same steps as the SignerInfo overload, but the parent being countersigned is itself a
        // countersignature.
        if (!counterSig.verify(signer.getPublicKey(), counterSign)) {
            log.error("Błąd podczas weryfikacji kontrasygnaty: {}", counterSig.getSignerIdentifier());
            throw new SignatureException2(ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, counterSig.getSignerIdentifier().toString());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Poprawnie zweryfikowano kontrasygnatę: {}", counterSig.getSignerIdentifier());
            }
        }
        Attribute[] counterCtrAttributes = counterSig.getUnsignedAttributes();
        if (counterCtrAttributes != null) {
            for (int i = 0; i < counterCtrAttributes.length; i++) {
                if (counterCtrAttributes[i].getType().equals(ObjectID.countersignature)) {
                    // O ile to kontrasygnatura ;-)
                    CounterSignature currCounterSig = (CounterSignature) counterCtrAttributes[i].getAttributeValue();
                    CertificateIdentifier currCounterSigID = currCounterSig.getSignerIdentifier();
                    X509Certificate currCounterSigner = CadesUtils.getCertificate(sds, currCounterSigID);
                    if (null == currCounterSigner) {
                        throw new SignatureException2(ErrorCode.CERTIFICATE_NOT_FOUND, currCounterSigID.toString());
                    }

                    // Sprawdzenie przeznaczenia certyfikatu
                    if (verifyQualified) {
                        if (!CertificateValidator.isQualified(currCounterSigner)) {
                            throw new SignatureException2(ErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
                                    CertificateStrings.getSubjectAndSerialNumberString(currCounterSigner));
                        }
                    } else {
                        if (!CertificateValidator.isForDigitalSignature(currCounterSigner)) {
                            throw new SignatureException2(ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                                    CertificateStrings.getSubjectAndSerialNumberString(currCounterSigner));
                        }
                    }
                    try {
                        // Calls itself with counterSig as the new parent; the recursion is as deep
                        // as the nesting in the unsigned attributes.
                        verifyCounterSignature(sds, currCounterSig, currCounterSigner, counterSig);
                    } catch (SignatureException e) {
                        log.error("Błąd podczas weryfikacji kontrasygnaty: {}", currCounterSigID.toString());
                        throw new SignatureException2(e,
                                ErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, currCounterSigID.toString());
                    }
                }
            }
        }
    }


    /**
     * Linear search by equals over the stream's signers; returns -1 when the stream has no signers
     * or none is equal.
     */
    protected int getSignerInfoIndex(SignerInfo si, SignedDataStream sds) {
        SignerInfo[] sis = sds.getSignerInfos();
        if (sis != null) {
            for (int i = 0; i < sis.length; i++)
                if (si.equals(sis[i]))
                    return i;
        }
        return -1;
    }


    /**
     * Hook that subclasses can override to skip the signature-value checks in verify(); both
     * branches still record the integrity step as succeeded.
     */
    protected boolean isVerifyIntegrityEnabled() {
        return true;
    }


}
