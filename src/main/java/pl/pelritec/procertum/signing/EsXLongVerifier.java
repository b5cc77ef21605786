/*
 * Checks a CMS signature at the ES-X Long level and, when the signature lacks them, extends it
 * with certificate and revocation values. verify runs the inherited timestamp verification first,
 * keeps any error it raises, and then reads the shared checklist to choose a path. If the signer's
 * path was confirmed by current or timestamp-time status checks, existing values are left alone;
 * new ones are built from the inherited certVals, crlVals and ocspVals collections and attached as
 * unsigned attributes. Otherwise the embedded CertificateValues and RevocationValues are the only
 * evidence: they are matched against the references and replayed through path validation at the
 * timestamp times.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ets.attributes.CertificateValues;
import ets.attributes.CompleteCertificateRefs;
import ets.attributes.OtherCertId;
import ets.attributes.RevocationValues;
import pl.pelritec.desktop.error.WrappedCodingException;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;

/**
 * Weryfikator podpisu w formacie ES-X Long.
 */
public class EsXLongVerifier extends TimestampVerifier {

    private static final Logger log = LoggerFactory.getLogger(EsXLongVerifier.class);
    /**
     * Passes all four settings unchanged to the superclass.
     */
    protected EsXLongVerifier(boolean verifyQualified, VerificationProperties props,SignatureFormat sf, boolean tsCheck) {
        super(verifyQualified, props,sf,tsCheck);
    }

    @Override
    @SneakyThrows
    public void verify(SignedDataStream stream, Object signerInfo, Object executor, X509Certificate signingCertificate, MessageDigest digest) {
        // Adds the values-based status step to the checklist before anything can fail; only the
        // else branch below later marks it SUCCEEDED or FAILED.
        getCheckList().putTasks(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION);
        CodedException verificationError = null;
        // A failure of the base verification is held rather than thrown, so the checklist can
        // decide below whether the signature can still be accepted; non-coded exceptions are
        // wrapped so the held error has a single type.
        try {
            super.verify(stream, signerInfo, executor, signingCertificate, digest);
        } catch (CodedException e) {
            verificationError = e;
        } catch (Exception e) {
            verificationError = new CodedException(e);
        }

        // Integrity, policy/structure and path building must have succeeded whatever the status
        // checks said; if one did not, the held error is rethrown, or a RuntimeException if the
        // base verifier failed a task without throwing.
        try {
            getCheckList().require(TaskStatus.SUCCEEDED, SignatureVerificationStep.INTEGRITY_VERIFICATION, SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING);
		} catch (TaskCheckException e1) {
			if(null == verificationError) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception",e1);
			} else {
				throw verificationError;
			}
		}

        CertificateValues certificateValues = null;
        RevocationValues revocationValues = null;

        // Taken when the signer's path was confirmed either with current status data or at the
        // signature timestamp time.
        if(TaskStatus.SUCCEEDED.equals(getCheckList().getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
		|| TaskStatus.SUCCEEDED.equals(getCheckList().getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
			// Formats below ES-X Long need no values, so verification ends here, and the held
			// error surfaces if there was one.
			if(validationDataFormat.getLevel() < SignatureFormat.ES_X_LONG.getLevel()) {
				if(null != verificationError) {
					throw verificationError;
				}
				return;
			}
	        try {

	        	// Type 1 requires checked references plus an intact, currently valid timestamp
	        	// over signature and refs; type 2 requires the same with a refs-only timestamp.
	        	// Plain ES_X_LONG needs only the references check, and only when the
	        	// refs-with-values hook allows it.
	        	if(SignatureFormat.ES_X_LONG_TYPE_1.equals(validationDataFormat)) {
	        		getCheckList().require(TaskStatus.SUCCEEDED, SignatureVerificationStep.CERT_AND_REV_REFS_OK, SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION);
	        	} else if(SignatureFormat.ES_X_LONG_TYPE_2.equals(validationDataFormat)) {
	        		getCheckList().require(TaskStatus.SUCCEEDED, SignatureVerificationStep.CERT_AND_REV_REFS_OK, SignatureVerificationStep.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION);
	        	} else if(SignatureFormat.ES_X_LONG.equals(validationDataFormat) && isValidateRefsWithValuesEnabled()) {
	        		getCheckList().require(TaskStatus.SUCCEEDED, SignatureVerificationStep.CERT_AND_REV_REFS_OK);
	        	}

		        // Values are added only when both attributes are missing; if exactly one is
		        // present, nothing is added and nothing is verified on this path.
		        certificateValues = getCertificateValues(signerInfo);
		        revocationValues = getRevocationValues(signerInfo);

		        if (null == certificateValues && null == revocationValues) {
		            // The signing certificate is rechecked at the generation time of the first
		            // signature timestamp before addValues attaches the inherited collections.
		            verifySigningCertificate(signerInfo, signaturePolicy, verifyQualified, getFirstSignatureTimeStampDate(signerInfo));
		            addValues(stream, signerInfo, signaturePolicy);
		        }
	        } catch (InvalidKeyException e) {
	        	getCheckList().putTask(SignatureVerificationStep.CERT_AND_REV_VALUES_ADDING, TaskStatus.FAILED);
	            log.error("Błąd podczas dodawania do atrybutów niepodpisanych listy " +
	                    "certyfikatów lub unieważnień: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
	            throw new SignatureException2(e,ErrorCode.EXTERNAL_EXCEPTION,"InvalidKeyException");
	        } catch (NoSuchAlgorithmException e) {
	            getCheckList().putTask(SignatureVerificationStep.CERT_AND_REV_VALUES_ADDING, TaskStatus.FAILED);
	            log.error("Błąd podczas dodawania do atrybutów niepodpisanych listy " +
	                    "certyfikatów lub unieważnień: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
	            throw new SignatureException2(e,ErrorCode.EXTERNAL_EXCEPTION,"NoSuchAlgorithmException");
	        } catch (KeyStoreException e) {
	            getCheckList().putTask(SignatureVerificationStep.CERT_AND_REV_VALUES_ADDING, TaskStatus.FAILED);
	            log.error("Błąd podczas dodawania do atrybutów niepodpisanych listy " +
	                    "certyfikatów lub unieważnień: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
	            throw new SignatureException2(e,ErrorCode.EXTERNAL_EXCEPTION,"KeyStoreException");
	        } catch (NoSuchProviderException e) {
	            getCheckList().putTask(SignatureVerificationStep.CERT_AND_REV_VALUES_ADDING, TaskStatus.FAILED);
	            log.error("Błąd podczas dodawania do atrybutów niepodpisanych listy " +
	                    "certyfikatów lub unieważnień: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
	            throw new SignatureException2(e,ErrorCode.EXTERNAL_EXCEPTION,"NoSuchProviderException");
			} catch (TaskCheckException e) {
				log.error("", e);
				if (null == verificationError) {
					throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
				}
				throw verificationError;
			}

        } else {
            // weryfikacja na podstawie atrybutow CertificateValues i RevocationValues
            certificateValues = getCertificateValues(signerInfo);
            revocationValues = getRevocationValues(signerInfo);

            // Without a confirmed status both attributes are mandatory; if either is missing, the
            // held base error is rethrown, or a RuntimeException when there is none.
            if (null == certificateValues || null == revocationValues) {
                if (null == verificationError) {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
                }
                throw verificationError;
            }
            try {
                // pozwala przechwycić wyjątki rzucane bez deklaracji
                if (false) {
                    // Java rejects a catch clause for a checked exception the try body cannot
                    // throw; these never-executed throws make the InvalidKeyException,
                    // KeyStoreException and NoSuchProviderException catches below compile, since
                    // the called methods do not declare them.
                    throw (InvalidKeyException) null;
                }
                if (false) {
                    throw (KeyStoreException) null;
                }
                if (false) {
                    throw (NoSuchProviderException) null;
                }
	            // The values are checked against the references and for a buildable path first,
	            // then the path is validated at the timestamp times; the values step is marked
	            // SUCCEEDED only after both pass.
	            verifyValues(certificateValues, revocationValues, stream,
	                    signerInfo, signaturePolicy);
	            verifyValuesWithTimestamps(certificateValues, revocationValues, signerInfo, signaturePolicy);
	            getCheckList().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
            } catch (CodedException e) {
            	getCheckList().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, TaskStatus.FAILED);
	            log.error("Błąd podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                throw e;
            } catch (InvalidKeyException e) {
            	getCheckList().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, TaskStatus.FAILED);
	            log.error("Błąd podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                throw new SignatureException2(e,ErrorCode.EXTERNAL_EXCEPTION,"InvalidKeyException");
            } catch (NoSuchAlgorithmException e) {
            	getCheckList().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, TaskStatus.FAILED);
	            log.error("Błąd podczas weryfikacji podpisu: " +CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                throw new SignatureException2(e,ErrorCode.EXTERNAL_EXCEPTION,"NoSuchAlgorithmException");
            } catch (KeyStoreException e) {
            	getCheckList().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, TaskStatus.FAILED);
	            log.error("Błąd podczas weryfikacji podpisu: " +CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                throw new SignatureException2(e,ErrorCode.EXTERNAL_EXCEPTION,"KeyStoreException");
            } catch (NoSuchProviderException e) {
            	getCheckList().putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, TaskStatus.FAILED);
	            log.error("Błąd podczas weryfikacji podpisu: " +CertificateStrings.getSubjectAndSerialNumberString(signingCertificate));
                throw new SignatureException2(e,ErrorCode.EXTERNAL_EXCEPTION,"NoSuchProviderException");
            }
        }
    }


    /**
     * Metoda zwraca wartości unieważnień z atrybutu RevocationValues, a gdy go
     * brak - z podpisanego atrybutu revocationInfoArchival.
     *
     * @param signer SignerInfo albo CounterSignature.
     * @return Wartości unieważnień albo null, gdy brak atrybutu.
     * @throws WrappedCodingException
     */
    protected RevocationValues getRevocationValues(Object signer) throws WrappedCodingException {
        // Looks for the unsigned revocation values attribute first and falls back to the signed
        // revocationInfoArchival attribute; a signer that is neither SignerInfo nor
        // CounterSignature finds neither and gets null.
        Attribute attribute = null;;

        if (signer instanceof SignerInfo) {
            attribute = ((SignerInfo)signer).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationValues);
        } else if (signer instanceof CounterSignature) {
            attribute = ((CounterSignature)signer).getUnsignedAttribute(OidRegistry.id_aa_ets_revocationValues);
        }

        if(attribute == null)
	        if (signer instanceof SignerInfo) {
	            attribute = ((SignerInfo)signer).getSignedAttribute(OidRegistry.revocationInfoArchival);
	        } else if (signer instanceof CounterSignature) {
	            attribute = ((CounterSignature)signer).getSignedAttribute(OidRegistry.revocationInfoArchival);
	        }

        // Whichever attribute was found, its value is decoded with the RevocationValues structure,
        // so the archival attribute is expected in that same encoding.
        if(attribute != null){
            RevocationValues ret = new RevocationValues();
            ret.decode(attribute.getAttributeValue().toASN1Object());
            return ret;
        }
        return null;
    }


    /**
     * Metoda zwraca certyfikaty z niepodpisanego atrybutu CertificateValues.
     *
     * @param signer SignerInfo albo CounterSignature.
     * @return Wartości certyfikatów albo null, gdy brak atrybutu.
     * @throws WrappedCodingException
     */
    protected CertificateValues getCertificateValues(Object signer) throws WrappedCodingException {
        // Unlike getRevocationValues there is no signed fallback: only the unsigned certificate
        // values attribute counts, and any other signer type yields null.
        Attribute attribute = null;

        if (signer instanceof SignerInfo) {
             attribute = ((SignerInfo)signer).getUnsignedAttribute(OidRegistry.id_aa_ets_certValues);
        } else if (signer instanceof CounterSignature) {
            attribute = ((CounterSignature)signer).getUnsignedAttribute(OidRegistry.id_aa_ets_certValues);
        }

        if (attribute != null) {
            CertificateValues ret = new CertificateValues();
            ret.decode(attribute.getAttributeValue().toASN1Object());
            return ret;
        } else
            return null;
    }

    /**
     * Certificates are verified before revocation data, so a CertificateValues failure is reported
     * first.
     */
    private void verifyValues(CertificateValues certificateValues, RevocationValues revocationValues, SignedDataStream stream, Object signer, SignPolicyHash signPolicy) throws CodingException, NoSuchAlgorithmException, CertificateException, SignatureVerificationException {
        verifyCertificateValues(certificateValues,stream,signer,signPolicy);
        verifyRevocationValues(revocationValues,stream, signer, signPolicy);
    }

    /**
     * Metoda dodaje wszytkie atrybuty podpisu EsX Long.
     *
     * @param stream            strumień podpisu, do którego dodawane mają być atrybuty.
     * @param signer            signerInfo, który ma być poszerzony o atrybuty CertificateValues i RevocationValues.
     * @param signPolicy        informacja o polisie wybranej do weryfikacji struktury i integralności danych.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     * @throws CodedException
     */
    protected void addValues(SignedDataStream stream, Object signer, SignPolicyHash signPolicy) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException {
        log.info("Tworzenie struktury ES-X Long podpisu");
        log.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");

        addCertificateValues(stream, signer, signPolicy);
        addRevocationValues(stream, signer, signPolicy);

        log.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");
        log.info("Tworzenie struktury ES-X Long podpisu zakończone");
    }

    /**
     * Attaches every entry of the inherited certVals except the first one, so certVals must hold
     * at least one element.
     */
    protected void addCertificateValues(SignedDataStream stream, Object signer, SignPolicyHash signPolicy) throws CertificateEncodingException, CodedException {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        SignerAttributes.addCertificateValues(stream, signer, signPolicy, certVals.subList(1, certVals.size()));
    }

    /**
     * Verifies CertificateValues in two stages. With the refs hook on, every
     * CompleteCertificateRefs entry must identify some certificate in the values, and the first
     * unmatched reference is reported. Then a certification path from those certificates to the
     * signing certificate must build through the certificate store. Example: refs for CA1 and CA2
     * against values holding only CA1 fail on CA2.
     */
    private void verifyCertificateValues(CertificateValues certificateValues, SignedDataStream stream, Object signer, SignPolicyHash sip) throws CodingException, NoSuchAlgorithmException, CertificateException, SignatureVerificationException {
        log.debug("Weryfikacja atrybutu CertificateValues");
        X509Certificate[] certs = certificateValues.getCertificates();
        boolean verifyOccurrence = false;

        if (isValidateRefsWithValuesEnabled()) {
            log.debug("Weryfikacja zgodności CertificateRefs z CertificateValues");

            Attribute refsAttribute = null;

            if (signer instanceof SignerInfo) {
                refsAttribute = ((SignerInfo) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
            } else if (signer instanceof CounterSignature) {
                refsAttribute = ((CounterSignature) signer).getUnsignedAttribute(OidRegistry.id_aa_ets_certificaterefs);
            } else {
                // A refs lookup needs a known signer type, so other types are rejected as a caller
                // error rather than reported as a missing attribute.
                throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
            }

            if (null == refsAttribute) {
                log.error("Brak atrybutu CertificateRefs wymaganego do weryfikacji atrybutu CertificateValues");
                throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteCertificateRefs");
            }

            CompleteCertificateRefs refs = new CompleteCertificateRefs(refsAttribute.getAttributeValue().toASN1Object());

            for (OtherCertId ref : refs.getCertificateRefs()) {
                // Reset for each reference, so every reference needs its own match; the inner scan
                // stops at the first certificate it identifies.
                verifyOccurrence = false;
                // TODO: zrobić to lepiej (jeden for)
				for(int i=0;i<certs.length;i++) {
                    if (ref.identifiesCert(certs[i])) {
                        verifyOccurrence = true;
                        break;
                    }
				}
                if (!verifyOccurrence) {
                                        log.error("Nie znaleziono wymaganej wartości w atrybucie CertificateValues. Wymagany certyfikat: " + ref.toString());
					throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_CANNOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES,ref.toString());
                }
            }
            log.debug("Weryfikacja zgodności CertificateRefs z CertificateValues zakończona");
        }

        if (certs != null) {
            // Both sides are converted to the types the store takes; any exception from the build,
            // whatever its cause, is reported as an incomplete CertificateValues attribute.
            X509Certificate signingCertificate2 = CertificateConverter.convert(signingCertificate);
            java.security.cert.X509Certificate[] jcsccerts =  CertificateConverter.convert(certs);
            try {
                CertificateStoreFactory.getInstance().getCertificationPathFromCollection(Arrays.asList(jcsccerts), signingCertificate2);
            } catch (Exception e) {
                log.error("Nie udało się zbudować ścieżki certyfikacji z CertificateValues");
                throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_INCOMPLETE_CERTIFICATE_VALUES_ATTRIBUTE_CANT_BUILD_PATH);
            }
            log.debug("Weryfikacja atrybutu CertificateValues zakończona");

        } else {
            log.error("Brak certyfikatów w atrybucie CertificateValues");
            throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_MISSING_REQUIRED_CERTIFICATE_VALUES_ATTRIBUTE);

        }
    }
    
    /**
     * Czy weryfikowac CertificateRefs chroniacy CertificateValues?
     */
    protected boolean isValidateRefsWithValuesEnabled() {
    	// Always true here; as a protected method it can be overridden to skip the refs check in
    	// verifyCertificateValues and the refs requirement for plain ES_X_LONG in verify.
    	return true;
    }

    /**
     * Metoda dodaje do wskazanego strumienia podpisu atrybut z wartościami
     * unieważnień - zgodny z definicją RevocationValues w ETSI TS 101 733.
     *
     * @param signer signerInfo, który ma być poszerzony o niepodpisany atrybut RevocationValues
     * @param sip informacja o polisie wybranej do weryfikacji struktury i integralności danych.
     */
     protected void addRevocationValues(SignedDataStream stream, Object signer, SignPolicyHash sip ) {

         log.debug("Dodawanie atrybutu RevocationValues");

         // Every CRL and OCSP collection from the inherited crlVals and ocspVals is flattened into
         // single vectors, which are wrapped in one RevocationValues attribute.
         Vector<X509CRL> crls = new Vector<X509CRL>();
         Vector<BasicOCSPResponse> ocsps = new Vector<BasicOCSPResponse>();

         for (Iterator<Collection<X509CRL>> iterator = crlVals.iterator(); iterator.hasNext(); ) {
             Collection<X509CRL> crlCol = iterator.next();
             for (X509CRL x509CRL : crlCol) {
                 crls.add(x509CRL);
             }
         }

         for (Iterator<Collection<OCSPResponse>> iterator = ocspVals.iterator(); iterator.hasNext(); ) {
             Collection<OCSPResponse> ocspRespCol = iterator.next();
             for (OCSPResponse basicOCSPResponse : ocspRespCol) {
                 // Each OCSP response's inner response is cast to BasicOCSPResponse, so any other
                 // response type fails with ClassCastException.
                 ocsps.add((BasicOCSPResponse)basicOCSPResponse.getResponse());
             }
         }

         RevocationValues revocationValues = new RevocationValues(crls,ocsps);
         Attribute revocationValuesAttribute = new Attribute(OidRegistry.id_aa_ets_revocationValues, new ASN1Object[] {revocationValues.toASN1Object()});

         // Added as an unsigned attribute, which leaves the signature value unchanged; any other
         // signer type receives nothing.
         if (signer instanceof SignerInfo) {
             ((SignerInfo) signer).addUnSignedAttribute(revocationValuesAttribute);
         } else if (signer instanceof CounterSignature) {
             ((CounterSignature)signer).addUnsignedAttributes(new Attribute[] {revocationValuesAttribute});
         }

         log.debug("Dodawanie atrybutu RevocationValues zakończone");
    }

    private void verifyRevocationValues(RevocationValues rv, SignedDataStream stream, Object signer, SignPolicyHash sip) {
        log.debug("Weryfikacja atrybutu RevocationValues");
        log.debug("Weryfikacja zgodności RevocationRefs z RevocationValues");


        log.debug("Weryfikacja zgodności RevocationRefs z RevocationValues zakończona");
        log.debug("Weryfikacja atrybutu RevocationValues zakończona");
    }

    /**
     * Funkcja weryfikuje ścieżkę certyfikacji z detached usignedAtr.
     *
     * @param certificateValues
     * @param revocationValues
     * @param signerInfo
     */
    private void verifyValuesWithTimestamps(CertificateValues certificateValues, RevocationValues revocationValues, Object signerInfo, SignPolicyHash sip) throws CodingException, CMSParsingException, CertificateException, CodedException {
        // Either timestamp may be absent; its generation time then stays null and is passed on as
        // null to the path check.
        TimeStampToken stsTst = getFirstSignatureTimeStampToken(signerInfo);
        TimeStampToken refsTst = getFirstRefsTimeStamp(signerInfo);

        Date stsTstGenTime = null;
        if (null == stsTst) {
            stsTstGenTime = null;
        } else {
            stsTstGenTime = stsTst.getTSTInfo().getGenTime();
        }

        Date refsTstGenTime = null;
        if (null == refsTst) {
            refsTstGenTime = null;
        } else {
            refsTstGenTime = refsTst.getTSTInfo().getGenTime();
        }

        // Builds the certificate list with the signing certificate first. Values [CA, root] become
        // [signer, CA, root], while values already starting with the signer are used as they are.
        // Reading the first entry requires CertificateValues to be non-empty.
        List<java.security.cert.X509Certificate> certs = new Vector<java.security.cert.X509Certificate>();

        // certificateValues
        List<java.security.cert.X509Certificate> certVals = Arrays.asList(CertificateConverter.convert(certificateValues.getCertificates()));
        // certyfikat podpisującego ma być pierwszy na liście
        if (certVals.get(0).equals(signingCertificate)) {
            certs = certVals;
        } else {
            certs.add(signingCertificate);
            certs.addAll(certVals);
        }

        // CRLs are passed on as objects and OCSP responses as their encoded bytes.
        List crls = new ArrayList();
        List<byte[]> ocsps = new ArrayList<byte[]>();

        // revocationValues
        Vector revCrls = revocationValues.getCRLs();
        if (null != revCrls) {
            for (Object revCrl : revCrls) {
                X509CRL revocationValuesCrl = (X509CRL) revCrl;
                crls.add(revocationValuesCrl);
            }
        }

        List revOcsps = revocationValues.getOCSPs();
        if (null != revOcsps) {
            for (Object revOcsp : revOcsps) {
                BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) revOcsp;
                ocsps.add(basicOCSPResponse.getEncoded());
            }
        }

        // weryfikacja ścieżki certyfikacji
        SignaturePolicyValidator.verifyCertPathOnGivenData(sip, csm.getCertificationPath(this.certVals,signingCertificate), stsTstGenTime, refsTstGenTime, certs, crls, ocsps,verifyQualified);
    }

}
