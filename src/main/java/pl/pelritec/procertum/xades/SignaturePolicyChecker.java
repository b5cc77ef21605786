/*
 * Static checks of a XAdES signature and its signer's certification path against an XML signature
 * policy. Each check reads the policy through a new SignaturePolicyAdapter.
 * checkSignerCertificatePolicy checks key usage, the qualified issuer and the policy's signer
 * trust points; checkMandatedProperties checks the required signed and unsigned properties.
 * verifyTtsCertificate checks a TSA certificate, and the two path methods delegate
 * revocation-aware path verification to CertPathVerifierFactory. Checked library exceptions become
 * CodedException with EXTERNAL_EXCEPTION and the exception class name as parameter.
 * CertPathProcessingException keeps its own code inside UniXAdESVerifyException, and the class
 * holds no state besides its logger.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.XAdESSignature;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.timestamp.DeltaTime;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.cert.CertificateValidator;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.policy.CertificationPathVerifier;
import pl.pelritec.procertum.util.policy.PolicyException;
import pl.pelritec.procertum.util.policy.RevocationRequirements;
import pl.pelritec.procertum.util.policy.SignaturePolicyAdapter;
import pl.pelritec.procertum.verification.CertPathProcessingException;
import pl.pelritec.procertum.verification.CertPathVerifierFactory;
import pl.pelritec.procertum.verification.RevocationCheckMode;

class SignaturePolicyChecker {


    private static final Logger logger = LoggerFactory.getLogger(SignaturePolicyChecker.class);

    /**
     * Merges every CRL from crlCollections into crls, skipping any whose encoding equals that of a
     * CRL already in crls, including ones present before the call. For example, [[A],[A,B]] into
     * an empty list gives [A,B]. Encodings are appended without a duplicate check, so [[x],[x]]
     * gives [x,x], and encodings can end up with more entries than crls.
     */
    private static void collectCrlsAndEncodings(List<Collection<X509CRL>> crlCollections, List<Collection<byte[]>> encodingsCollections, List<X509CRL> crls, List<byte[]> encodings) throws CodedException {
        try {
            //Najpierw CRLe. Musi być kontrola duplikatów!
            for (Iterator<Collection<X509CRL>> collIt = crlCollections.iterator(); collIt.hasNext();) {
                Collection<X509CRL> collection = collIt.next();
                for (X509CRL newCrl : collection) {
                    X509CRL duplicate = null;
                    for (X509CRL existing : crls) {
                        // Duplicates are found by comparing DER bytes, not by equals. getEncoded
                        // may throw CRLException, which is wrapped below.
                        if (Arrays.equals(newCrl.getEncoded(), existing.getEncoded())) {
                            duplicate = existing;
                            break;
                        }
                    }
                    if (duplicate == null) {
                        //nie znaleziono takie CRL w kolekcji
                        crls.add(newCrl);
                    }
                }
            }

            for (Iterator<Collection<byte[]>> collIt = encodingsCollections.iterator(); collIt.hasNext();) {
                Collection<byte[]> collection = collIt.next();
                for (Iterator<byte[]> it = collection.iterator(); it.hasNext();) {
                    encodings.add(it.next());

                }
            }


        } catch (CRLException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

    }


    @SneakyThrows
    private static void checkIssuerTrustPoints(XMLSignaturePolicy xmlPolicy, CertificationPath signerCertificationPath, boolean qualified) {

        logger.debug("Sprawdzenie obecności certyfikatu wystawcy końcowego certyfikatu podpisującego w CertificateTrustTrees polityki podpisu");



        try {
            // Every certificate in the path is checked for unsupported critical extensions before
            // any key-usage test.
            CriticalExtensionChecker.checkUnsupportedCriticalExtensions(signerCertificationPath.getPath());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());

        }

        try {
            // A qualified signature needs a certificate accepted by
            // CertificateValidator.isQualified; otherwise isForDigitalSignature must accept it.
            if (qualified) {
                logger.debug("Certyfikat ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy ma ustawiony tylko bit NonRepudiation w keyUsage");
                if (!CertificateValidator.isQualified(signerCertificationPath.getTargetCertificate())) {
                    //Certyfikat ma ustawione więcej bitów w keyUsage niż NonRepudiation
                    logger.error("Certyfikat ma nieprawidłowe wartości bitów w keyUsage");
                    throw new UniXAdESVerifyException(ErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateStrings.getSubjectAndSerialNumberString(signerCertificationPath.getTargetCertificate()));
                }
                logger.debug("Certyfikat ma prawidłowe wartości flag w keyUsage");
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat ma byc użyty do podpisu zwykłego. Sprawdzanie czy może być użyty.");
                }
                if (!CertificateValidator.isForDigitalSignature(signerCertificationPath.getTargetCertificate())) {
                    //Certyfikat nie może być użyty do podpisu zwykłego
                    throw new UniXAdESVerifyException(ErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateStrings.getSubjectAndSerialNumberString(signerCertificationPath.getTargetCertificate()));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Certyfikat może być użyty do podpisu zwykłego.");
                }
            }
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());

        }


        if (qualified) {
            //sprawdzenie czy wystawca certyfikatu jest kwalifikowany
            logger.debug("Certyfikat ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy wystawca koncowy certyfikatu jest kwalifikowany");
            // The qualified issuer test uses a flag of the certification path, not of the end
            // certificate.
            if (!signerCertificationPath.isQualified()) {
                logger.debug("Wystawca końcowy certyfikatu nie jest wystawcą kwalifikowanym");
                throw new UniXAdESVerifyException(ErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT, CertificateStrings.getSubjectAndSerialNumberString(signerCertificationPath.getTargetCertificate()));
            }

        }
        try {

            //Pobieram listę akceptowanych certyfikatów podpisujących
            logger.debug("Pobieranie z polityki listy akceptowanych certyfikatów wystawców końcowych");
            SignaturePolicyAdapter policyConfig = new SignaturePolicyAdapter(xmlPolicy);

            Collection<X509Certificate> signerCertificates = policyConfig.getSignerTrustPoints();
            // An empty trust-point list places no limit. Otherwise the path's root certificate
            // must be byte-identical to one listed: with listed roots R1 and R2, a path ending at
            // R2 returns on the second pass, while one ending at R3 reaches the throw.
            if (signerCertificates.size() > 0) {
                logger.debug("Pobrano listę akceptowanych certyfikatów wystawców końcowych");
                for (Iterator<X509Certificate> it = signerCertificates.iterator(); it.hasNext();) {

                    X509Certificate trustPointCert = it.next();
                    logger.debug("Porównywanie certyfikatu zaufanego: [" + trustPointCert.getSubjectDN().getName() + "] z certyfikatem [" + signerCertificationPath.getRootCertificate().getSubjectDN().getName() + "]");
                    // Compares full encodings of the path's root certificate and the listed
                    // certificate, so a certificate with the same subject but different content
                    // does not match.
                    if (Arrays.equals(signerCertificationPath.getRootCertificate().getEncoded(), trustPointCert.getEncoded())) {
                        //jest zgodny, więc nie testuj więcej
                        logger.debug("Odnaleziono w liście certyfikatów akceptowanych wystawców końcowych, certyfikat wystawcy certyfikatu podpisującego");

                        // Returning here skips the throw below; all earlier checks have already
                        // passed at this point.
                        return;
                    } else {
                        logger.debug("Certyfikat zaufany nie jest zgodny z certyfikatem wystawcy");
                    }
                }
                //jeśli doszliśmy tutaj to nie znaleziono certyfikatu



                logger.debug("Końcowy wystawca certyfikatu podpisującego nie występuje w liście akceptowanych certyfikatów podpisujących polityki");
                throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_CERTIFICATE_ISSUER_IS_NOT_SIGNER_TRUST_POINT);
            } else {
                logger.debug("Lista pobranych certyfikatów jest pusta. Nie ma ograniczeń co do użycia certyfikatów podpisujących");
            }
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());

        }

    }

    /**
     * Every OID that the policy lists as a mandated signed attribute must be found by
     * SignatureUtil.hasSignedProperty; the first missing one throws with its OID as parameter. An
     * empty list passes.
     */
    @SneakyThrows
    private static void checkMandatedSignedProperties(XAdESSignature signature, XMLSignaturePolicy policy) {

        logger.debug("Testowanie zgodności zestawu właściwości podpisanych  sygnatury z polityką podpisu");

        SignaturePolicyAdapter policyAdapter = new SignaturePolicyAdapter(policy);
        Collection<ObjectID> signedAttrToProtect = policyAdapter.getMandatedSignedAttr();

        for (Iterator<ObjectID> it = signedAttrToProtect.iterator(); it.hasNext();) {
            ObjectID signedPropertyId = it.next();
            logger.debug("Sprawdzenie obecności właściwości id: " + signedPropertyId.getID() + " w atrybutach podpisanych");
            if (!SignatureUtil.hasSignedProperty(signature, signedPropertyId)) {
                //nie wystapił
                logger.debug("Właściwość id: " + signedPropertyId.getID() + " nie została znaleziona wśród atrybutów " + "podpisanych");

                throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, signedPropertyId.getID());

            } else {
                logger.debug("Właściwość id: " + signedPropertyId.getID() + "została znaleziona wśród atrybutów podpisanych");
            }
        }
    }


    /**
     * Same pattern for unsigned properties. Unlike the signed check, a policy without this field
     * means there is no requirement.
     */
    @SneakyThrows
    private static void checkMandatedUnsignedProperties(XAdESSignature signature, XMLSignaturePolicy policy) {
        logger.debug("Testowanie zestawu właściwości nie podpisanych.");

        Collection<ObjectID> mandatedUnsignedProperties = null;
        SignaturePolicyAdapter policyAdapter = new SignaturePolicyAdapter(policy);
        try {
            mandatedUnsignedProperties = policyAdapter.getMandatedUnsignedAttr();
        } catch (CodedException e) {
            // Only the missing-field code counts as "nothing required"; any other CodedException
            // from the adapter is rethrown unchanged.
            if (ErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD.equals(e.getErrorCode())) {
                //polityka nie określa wymaganych atrybutów niepodpisanych
                return;
            }
            //proxy for other exceptions
            throw e;
        }

        // Stops at the first missing unsigned property; the later ones are not checked.
        for (Iterator<ObjectID> it = mandatedUnsignedProperties.iterator(); it.hasNext();) {
            ObjectID attributeId = it.next();
            logger.debug("Sprawdzenie obecności właściwości id: " + attributeId.getID() + "w atrybutach nie podpisanych.");
            if (!SignatureUtil.hasUnsignedProperty(signature, attributeId)) {
                //atrybut nie istnieje
                logger.debug("Właściwość id: " + attributeId.getID() + " nie została znaleziona wśród atrybutów nie podpisanych.");
                throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, attributeId.getID());
            } else {
                logger.debug("Właściwość id: " + attributeId.getID() + " została znaleziona wśród atrybutów nie podpisanych.");
            }
        }
    }

    /**
     * Checks the TSA certificate against the policy's trust trees, with the qualified flag passed
     * to CertificationPathVerifier. PolicyException is rethrown as UniXAdESVerifyException;
     * PolicyTimeStampProcessor calls this after obtaining a token.
     */
    static void verifyTtsCertificate(XMLSignaturePolicy policy, X509Certificate tspCerificate, boolean qualified) throws UniXAdESVerifyException {
        CertificationPathVerifier certVerifier = new CertificationPathVerifier(new SignaturePolicyAdapter(policy), qualified);
        try {
            certVerifier.checkTtsCertificateTrustTrees(tspCerificate);
        } catch (PolicyException e) {
            //wrapper
            throw new UniXAdESVerifyException(e);
        }

    }

    /**
     * Chooses the revocation modes for the end certificate and for CAs from the policy and the
     * qualified flag, then verifies the path using both the verification and signing dates. Unlike
     * verifyCertificationPath, the caller's crls and encodedCRLs lists are handed to the verifier
     * directly, with no duplicate merging here.
     */
    static void verifyCertificationPathOnGivenDates(XMLSignaturePolicy policy, CertificationPath signerCertificationPath, Date verificationDate, Date signingDate, List<X509Certificate> trustPointsCA, List<X509CRL> crls, List<byte[]> encodedCRLs, boolean qualified) throws CodedException {

        SignaturePolicyAdapter policyAdapter = new SignaturePolicyAdapter(policy);
        RevocationCheckMode endEntityUserCertRequirement = RevocationRequirements.getApplicableEndEnuRevReqSigner(policyAdapter, qualified);

        RevocationCheckMode caRequirement = RevocationRequirements.getApplicableCAEnuRevReqSigner(policyAdapter, qualified);

        try {

            Date ctsDate = null;
            // The time-stamp caution period is optional in the policy. Without it, ctsDate stays
            // null and is passed on as null.
            DeltaTime ctsCautionPeriod = policyAdapter.getCautionPeriodTTS();
            if (ctsCautionPeriod != null) {
                // The caution date is derived from the verification date, not the signing date.
                ctsDate = DateTimeUtil.calculateCautionDate(verificationDate, ctsCautionPeriod);
            }

            CertPathVerifierFactory.getInstance().verifyCertificationPathOnGivenData(signerCertificationPath, endEntityUserCertRequirement, caRequirement, verificationDate, signingDate, ctsDate, trustPointsCA, crls, encodedCRLs);

        } catch (NoSuchProviderException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SignatureException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertPathProcessingException e) {
            // The path error's own code and parameters are kept, so callers see the specific cause
            // rather than EXTERNAL_EXCEPTION.
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());

        }

    }

    /**
     * Weryfikuje poprawność ścieżki certyfikacji na podaną datę i dopisuje użyte listy CRL (bez duplikatów) oraz ich
     * postacie zakodowane do podanych list.
     */
    @SneakyThrows
    static void verifyCertificationPath(XMLSignaturePolicy policy, CertificationPath signerCertificationPath, Date effectiveVerificationDate, List<X509Certificate > trustPointsCA, List<X509CRL> crls, List<byte[]> encodedCRLs, boolean qualified) {
        // Revocation modes are chosen as in verifyCertificationPathOnGivenDates, but the signing
        // date is passed as null.
        SignaturePolicyAdapter policyAdapter = new SignaturePolicyAdapter(policy);
        RevocationCheckMode endEntityUserCertRequirement = RevocationRequirements.getApplicableEndEnuRevReqSigner(policyAdapter, qualified);

        RevocationCheckMode caRequirement = RevocationRequirements.getApplicableCAEnuRevReqSigner(policyAdapter, qualified);

        try {
            // Fresh lists receive the CRLs the verifier reports, so CRLs are merged into the
            // caller's lists only through the deduplicating step below.
            List<Collection<X509CRL>> crlCollections = new ArrayList<Collection<X509CRL>>();
            List<Collection<byte[]>> encodedCrlCollections = new ArrayList<Collection<byte[]>>();
            CertPathVerifierFactory.getInstance().verifyCertificationPath(signerCertificationPath, endEntityUserCertRequirement, caRequirement, effectiveVerificationDate, null, trustPointsCA, crlCollections, encodedCrlCollections);
            //zbieranie CRLi
            collectCrlsAndEncodings(crlCollections, encodedCrlCollections, crls, encodedCRLs);
        } catch (NoSuchProviderException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertPathProcessingException e) {
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());

        }




    }

    /**
     * Wykonuje testy dotyczące certyfikatu kończącego ścieżkę certyfikacji
     *
     * @throws UniXAdESVerifyException
     */
    static void checkSignerCertificatePolicy(XMLSignaturePolicy policy, CertificationPath signerCertificationPath, boolean qualified) {
        logger.debug("Sprawdzanie zgodności certyfikatu podpisującego z polityką podpisu");
        // All checks and their exceptions come from checkIssuerTrustPoints, which throws them
        // undeclared through @SneakyThrows.
        checkIssuerTrustPoints(policy, signerCertificationPath, qualified);

    }

    /**
     * Sprawdza wymagane zestawy atrybutów podpisanych i niepodpisanych
     *
     * @throws UniXAdESVerifyException
     */
    static void checkMandatedProperties(XAdESSignature signature, XMLSignaturePolicy policy, boolean qualified) {
        // Signed properties are checked first, so a missing signed property throws before any
        // unsigned property is examined.
        checkMandatedSignedProperties(signature, policy);
        checkMandatedUnsignedProperties(signature, policy);
    }
}
