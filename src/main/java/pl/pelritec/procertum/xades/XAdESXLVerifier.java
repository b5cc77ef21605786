/*
 * Verifies the XAdES-XL (long) form of an XML signature on top of the XAdES-X checks, and adds
 * that form when the signature lacks it. verifyElement runs the parent verification first and
 * keeps its error, then reads the shared checklist from getVerificationState to choose a path. If
 * the signer's path was not confirmed at current or timestamp time, it checks the embedded
 * CertificateValues and RevocationValues against the reference properties and rebuilds the signer
 * path from those values alone. Otherwise, for XL and A formats, it either checks the values
 * already present or builds them from this.certificates, this.crls and this.ocspResponses and
 * appends them.
 */
package pl.pelritec.procertum.xades;

import iaik.cms.CMSException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.certificatestore.CertificationPath;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.ocsp.OcspUtil;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DigestUtils;
import pl.pelritec.procertum.util.cert.CriticalExtensionChecker;
import pl.pelritec.procertum.util.policy.PolicyConfig;
import pl.pelritec.procertum.util.policy.SignaturePolicyAdapter;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;

/**
 * Adds XL-level steps to the parent verifier and reads parent state (signature, signerCertificate,
 * certificates, crls, ocspResponses, extensionContext, dataFormat) that the parent verification
 * fills, so every method here depends on super.verifyElement having run first.
 */
class XAdESXLVerifier extends XAdESXVerifier {
   private static final Logger LOGGER = LoggerFactory.getLogger(XAdESXLVerifier.class);

   @SneakyThrows
   private void verifyCertificateValuesCompleteness(CertificateValues certificateValues) throws UniXAdESVerifyException {
      LOGGER.debug("Testowanie kompletności atrybutu CertificateValues");
      CompleteCertificateRefs completeRefs = null;
      // Only the first property value is used, so any further CompleteCertificateRefs values are
      // ignored.
      List properties = SignatureUtil.getUnsignedPropertyValues(this.signature, OidRegistry.id_aa_ets_certificaterefs);
      if (properties.size() > 0) {
         completeRefs = (CompleteCertificateRefs)properties.get(0);
      }

      if (null == completeRefs) {
         LOGGER.debug("Brak atrybutu CompleteCertificateRefs. Atrybut CertificateValues jest kompletny");
      } else {
         List certRefs = completeRefs.getCertRefs();
         // A null or empty reference list falls through to the else branch and counts as complete,
         // even if CertificateValues holds unrelated certificates.
         if (null != certRefs && 0 != certRefs.size()) {
            List certificateList = certificateValues.getCertificates();
            if (null == certificateList) {
               LOGGER.error("Pobrana lista certyfikatów z CertificateValues ma wartość null");
               throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE, new String[0]);
            } else {
               try {
                  LOGGER.debug("Wyszukiwanie wśród certyfikatów CertificateValues takich, które odpowiadają elementom z CompleteCertificateRefs");
                  // Each reference is searched for on its own, so one embedded certificate can
                  // satisfy several references that point to it.
                  Iterator refIterator = certRefs.iterator();

                  while(refIterator.hasNext()) {
                     CertID certId = (CertID)refIterator.next();
                     LOGGER.debug("Szukanie certyfikatu: [Subject: " + certId.getIssuerSerial().getIssuerName() + "; SerialNo: " + certId.getIssuerSerial().getSerialNumber().toString() + "]");
                     boolean found = false;
                     Iterator certificateIterator = certificateList.iterator();

                     while(certificateIterator.hasNext()) {
                        EncapsulatedX509Certificate encapsulatedCertificate = (EncapsulatedX509Certificate)certificateIterator.next();
                        X509Certificate x509Certificate = encapsulatedCertificate.getX509Certificate();
                        LOGGER.debug("Porównanie z certyfikatem: [Subject: " + x509Certificate.getSubjectX500Principal().getName() + "]");
                        // The digest is recomputed for each candidate with the reference's own
                        // algorithm, so references that use different digest algorithms are each
                        // compared correctly.
                        byte[] digest = DigestUtils.digest(x509Certificate.getEncoded(), certId.getCertDigest().getDigestMethod().getAlgorithm());
                        // All three tests must hold. The issuer string is parsed into an
                        // X500Principal, so names that differ only in string formatting but encode
                        // the same principal still match.
                        if (Arrays.equals(certId.getCertDigest().getDigestValue(), digest) && certId.getIssuerSerial().getSerialNumber().equals(x509Certificate.getSerialNumber()) && new X500Principal(certId.getIssuerSerial().getIssuerName()).equals(x509Certificate.getIssuerX500Principal())) {
                           // The critical-extension check runs only on a certificate that matched
                           // a reference, so extra certificates in CertificateValues are never
                           // checked here.
                           CriticalExtensionChecker.checkUnsupportedCriticalExceptions(x509Certificate);
                           LOGGER.debug("Znaleziono szukany certyfikat");
                           found = true;
                           break;
                        }
                     }

                     // Example: with refs A and B where only A has a matching certificate, the
                     // loop finds A and then throws for B, passing B's issuer name and serial
                     // number as error parameters.
                     if (!found) {
                        LOGGER.error("Nie znaleziono szukanego certyfikatu");
                        throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES, new String[]{certId.getIssuerSerial().getIssuerName(), certId.getIssuerSerial().getSerialNumber().toString()});
                     }
                  }

                  return;
               } catch (NoSuchAlgorithmException e) {
                  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
               } catch (CertificateEncodingException e) {
                  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
               } catch (CertificateException e) {
                  throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
               }
            }
         } else {
            LOGGER.debug("Lista referencji w atrybucie CompleteCertificateRefs jest pusta. Atrybut CertificateValues jest kompletny");
         }
      }
   }

   /**
    * Each CRLRef in CompleteRevocationRefs must match an embedded CRL by digest, issuer and
    * thisUpdate time. The caution-period check on the embedded CRLs then runs against date in
    * every case, even when no refs exist.
    */
   @SneakyThrows
   private void verifyCrlValuesCompleteness(RevocationValues revocationValues, Date date, PolicyConfig policyConfig) throws UniXAdESVerifyException {
      LOGGER.debug("Testowanie kompletnośći elementu CRLValues atrybutu RevocationValues");
      CompleteRevocationRefs revocationRefs = null;
      List properties = SignatureUtil.getUnsignedPropertyValues(this.signature, OidRegistry.id_aa_ets_revocationRefs);
      if (properties.size() > 0) {
         revocationRefs = (CompleteRevocationRefs)properties.get(0);
      }

      boolean hasCrlRefs = false;
      List crlRefs = null;
      if (null == revocationRefs) {
         LOGGER.debug("Brak atrybutu CompleteRevocationRefs. Atrybut RevocationValues jest kompletny");
      } else {
         crlRefs = revocationRefs.getCRLRefs();
         // Both a null and an empty CRL reference list count as having no references.
         hasCrlRefs = null != crlRefs && 0 != crlRefs.size();
      }

      if (!hasCrlRefs) {
         LOGGER.debug("Lista referencji w atrybucie CompleteCRLRefs jest pusta. Element CRLValues atrybutu RevocationValues jest kompletny");
      }

      List crlValues = revocationValues.getCRLValues();
      // This null check runs whatever hasCrlRefs is, so a RevocationValues without a CRL list
      // fails even when no CRL reference requires one.
      if (null == crlValues) {
         LOGGER.debug("Lista elementów pobrana z CRLValues ma wartość null");
         throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE, new String[0]);
      } else {
         try {
            Iterator refIterator;
            if (hasCrlRefs) {
               LOGGER.debug("Wyszukiwanie wśród list CRL w RevocationValues takich, które odpowiadają elementom CRLRefs atrybutu CompleteRevocationRefs");
               refIterator = crlRefs.iterator();

               while(refIterator.hasNext()) {
                  CRLRef crlRef = (CRLRef)refIterator.next();
                  // Parameterised logging is used here, so the arguments are only formatted when
                  // debug is enabled.
                  LOGGER.debug("Szukanie listy CRL: [issuer: {}, issueTime: {}]", crlRef.getCRLIdentifier().getIssuer(), crlRef.getCRLIdentifier().getIssuerTime());
                  boolean found = false;
                  Iterator valueIterator = crlValues.iterator();

                  while(valueIterator.hasNext()) {
                     EncapsulatedCRLValue crlValue = (EncapsulatedCRLValue)valueIterator.next();
                     LOGGER.debug("Porównywanie z listą CRL: [issuer: {}, issueTime: {}]", new Object[]{crlValue.getCRL().getIssuerX500Principal().getName(), crlValue.getCRL().getThisUpdate()});
                     byte[] digest = DigestUtils.digest(crlValue.getCRL().getEncoded(), crlRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
                     // thisUpdate must equal the reference's issue time exactly under Date.equals,
                     // that is to the millisecond. A CRL with the same digest and issuer but a
                     // different time does not match.
                     if (Arrays.equals(crlRef.getDigestAlgAndValue().getDigestValue(), digest) && crlValue.getCRL().getIssuerX500Principal().equals(new X500Principal(crlRef.getCRLIdentifier().getIssuer())) && crlValue.getCRL().getThisUpdate().equals(crlRef.getCRLIdentifier().getIssuerTime())) {
                        LOGGER.debug("Znaleziono szukaną listę CRL");
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     LOGGER.error("Nie znaleziono szukanej listy CRL");
                     // The error carries the issuer and issue time of the first reference that had
                     // no match. Later references are not examined.
                     throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CRL_VALUES, new String[]{crlRef.getCRLIdentifier().getIssuer(), crlRef.getCRLIdentifier().getIssuerTime().toString()});
                  }
               }
            } else if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Brak CrlRefs - nie sprawdzam czy w CrlValues znajdują się CRLe wymienione w CrlRefs");
            }

            // Checks each embedded CRL against the policy's TTS caution period relative to date.
            // It is reached only after every reference has been found.
            SignatureUtil.verifyCrlValuesCautionPeriod(crlValues, date, policyConfig.getCautionPeriodTTS());
         } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
         } catch (CRLException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
         }
      }
   }

   /**
    * Each OCSPRef must match an embedded response by digest and producedAt, and by responder name
    * and key where the reference gives them. Then the caution period of all OCSP values is checked
    * against date. As with CRLs, a null OCSP list fails even when no references exist.
    */
   @SneakyThrows
   private void verifyOcspValuesCompleteness(RevocationValues revocationValues, Date date, PolicyConfig policyConfig) throws UniXAdESVerifyException {
      LOGGER.debug("Testowanie kompletnośći elementu OCSPValues atrybutu RevocationValues");
      CompleteRevocationRefs revocationRefs = null;
      List properties = SignatureUtil.getUnsignedPropertyValues(this.signature, OidRegistry.id_aa_ets_revocationRefs);
      if (properties.size() > 0) {
         revocationRefs = (CompleteRevocationRefs)properties.get(0);
      }

      boolean hasOcspRefs = false;
      List ocspRefs = null;
      if (null == revocationRefs) {
         LOGGER.debug("Brak atrybutu CompleteRevocationRefs. Atrybut RevocationValues jest kompletny");
      } else {
         ocspRefs = revocationRefs.getOCSPRefs();
         // Unlike the CRL case, this tests size() > 0, which gives the same result for a non-null
         // list.
         hasOcspRefs = null != ocspRefs && ocspRefs.size() > 0;
      }

      if (!hasOcspRefs) {
         LOGGER.debug("Lista referencji w atrybucie CompleteOCSPRefs jest pusta. Element OCSPValues atrybutu RevocationValues jest kompletny");
      }

      List ocspValues = revocationValues.getOCSPValues();
      if (null == ocspValues) {
         LOGGER.debug("Lista elementów pobrana z CRLValues ma wartość null");
         throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE, new String[0]);
      } else {
         try {
            // The factory is created once per call and reused for every candidate response.
            QualifyingPropertiesFactory propertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            Iterator refIterator;
            if (hasOcspRefs) {
               LOGGER.debug("Wyszukiwanie wśród odpowiedzi OCSP w RevocationValues takich, które odpowiadają elementom OCSPRefs atrybutu CompleteRevocationRefs");
               refIterator = ocspRefs.iterator();

               while(refIterator.hasNext()) {
                  OCSPRef ocspRef = (OCSPRef)refIterator.next();
                  LOGGER.debug("Szukanie odpowiedzi OCSP: [Responder: " + ocspRef.getOCSPIdentifier().getResponderId().byName() + "]");
                  boolean found = false;
                  Iterator valueIterator = ocspValues.iterator();

                  while(valueIterator.hasNext()) {
                     EncapsulatedOCSPValue ocspValue = (EncapsulatedOCSPValue)valueIterator.next();
                     // A reference is built from each embedded response only to read its
                     // identifier (responder id and producedAt). Its digest is not used, because
                     // the comparison digest is computed separately below.
                     OCSPRef valueRef = propertiesFactory.newOCSPRef(SignatureUtil.createOcspIdentifier(ocspValue.getOCSPResponse()), ocspRef.getDigestAlgAndValue().getDigestMethod(), new ByteArrayInputStream(ocspValue.getOCSPResponse()));
                     LOGGER.debug("Porównywanie z odpowiedzią OCSP: [Responder: " + valueRef.getOCSPIdentifier().getResponderId().byName() + "]");
                     byte[] digest = DigestUtils.digest(ocspValue.getOCSPResponse(), ocspRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
                     // Digest and producedAt are required. The responder checks that follow are
                     // conditional.
                     if (Arrays.equals(ocspRef.getDigestAlgAndValue().getDigestValue(), digest) && valueRef.getOCSPIdentifier().getProducedAt().equals(ocspRef.getOCSPIdentifier().getProducedAt())) {
                        String responderName = ocspRef.getOCSPIdentifier().getResponderId().byName();
                        // A null responder name in the reference acts as a wildcard. Example: a
                        // reference that identifies the responder only by key skips the name test
                        // and is then matched on the key bytes alone.
                        if (responderName == null || responderName.equals(valueRef.getOCSPIdentifier().getResponderId().byName())) {
                           byte[] responderKey = ocspRef.getOCSPIdentifier().getResponderId().byKey();
                           // Likewise, a null key in the reference skips the key comparison. A
                           // reference carrying both name and key must match both.
                           if (responderKey == null || Arrays.equals(valueRef.getOCSPIdentifier().getResponderId().byKey(), responderKey)) {
                              LOGGER.debug("Znaleziono szukaną odpowiedź OCSP");
                              found = true;
                              break;
                           }
                        }
                     }
                  }

                  if (!found) {
                     LOGGER.error("Nie znaleziono szukanej odpowiedzi OCSP");
                     // The error carries the responder name and producedAt of the unmatched
                     // reference. The name may be null when the reference identifies the responder
                     // by key.
                     throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_OCSP_VALUES, new String[]{ocspRef.getOCSPIdentifier().getResponderId().byName(), ocspRef.getOCSPIdentifier().getProducedAt().toString()});
                  }
               }
            } else if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Brak OcspRefs - nie sprawdzam czy w OcspValues znajdują się odpowiedzi OCSP wymienione w OcspRefs");
            }

            SignatureUtil.verifyOcspValuesCautionPeriod(ocspValues, date, policyConfig.getCautionPeriodTTS());
         } catch (NoSuchAlgorithmException e) {
            throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
         }
      }
   }

   /**
    * Both values elements are required, otherwise the XL structure is reported as incomplete. The
    * checks run in a fixed order (certificates, then CRLs, then OCSP), and the first failure stops
    * the rest. Only full success records CERT_AND_REV_VALUES_OK.
    */
   @SneakyThrows
   private void verifyValues(CertificateValues certificateValues, RevocationValues revocationValues, Date date, XMLSignaturePolicy policy) {
      if (null != certificateValues && null != revocationValues) {
         this.verifyCertificateValuesCompleteness(certificateValues);
         // One policy adapter is shared by both revocation checks, so they use the same caution
         // period.
         SignaturePolicyAdapter policyAdapter = new SignaturePolicyAdapter(policy);
         this.verifyCrlValuesCompleteness(revocationValues, date, policyAdapter);
         this.verifyOcspValuesCompleteness(revocationValues, date, policyAdapter);
         this.getVerificationState().putTask(SignatureVerificationStep.CERT_AND_REV_VALUES_OK, TaskStatus.SUCCEEDED);
      } else {
         LOGGER.error("Brak elementu CertificateValues lub RevocationValues");
         throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE, new String[0]);
      }
   }

   /**
    * Unpacks the embedded certificates, CRLs and OCSP responses into plain lists. It then builds
    * the signer's path from those certificates only and verifies it at the signature and timestamp
    * times using that revocation data. certificateValues may be null, giving an empty list.
    * revocationValues is read without a check, and the only caller in this class runs verifyValues
    * first, which throws if it is null.
    */
   @SneakyThrows
   protected void verifyCertificationPath(CertificateValues certificateValues, RevocationValues revocationValues, XMLSignaturePolicy policy, boolean verifyOnline, Date signatureTime, Date timeStampTime) {
      List certificateList = new ArrayList();
      List crlList = new ArrayList();
      List ocspResponseList = new ArrayList();
      List encapsulatedCertificates = null;
      if (null != certificateValues) {
         encapsulatedCertificates = certificateValues.getCertificates();
      }

      EncapsulatedX509Certificate encapsulatedCertificate;
      if (null != encapsulatedCertificates) {
         // The add sits in the loop's update clause, so each element is cast in the body and added
         // to the list after that.
         for(Iterator certificateIterator = encapsulatedCertificates.iterator(); certificateIterator.hasNext(); certificateList.add(encapsulatedCertificate.getX509Certificate())) {
            encapsulatedCertificate = (EncapsulatedX509Certificate)certificateIterator.next();
         }
      }

      List crlValues = revocationValues.getCRLValues();
      if (null != crlValues) {
         EncapsulatedCRLValue crlValue;
         for(Iterator crlIterator = crlValues.iterator(); crlIterator.hasNext(); crlList.add(crlValue.getCRL())) {
            crlValue = (EncapsulatedCRLValue)crlIterator.next();
         }
      }

      try {
         List ocspValues = revocationValues.getOCSPValues();
         if (null != ocspValues) {
            EncapsulatedOCSPValue ocspValue;
            // Each encapsulated OCSP response is parsed into a basic response. A parse failure
            // surfaces as a CMSException and is wrapped below.
            for(Iterator ocspIterator = ocspValues.iterator(); ocspIterator.hasNext(); ocspResponseList.add(OcspUtil.getBasicOCSPResponseFromBytes(ocspValue.getOCSPResponse()))) {
               ocspValue = (EncapsulatedOCSPValue)ocspIterator.next();
            }
         }
      } catch (CMSException e) {
         throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
      }

      // The path is built from the signer certificate using the certificates unpacked from
      // CertificateValues above.
      CertificationPath certificationPath = CertificateStoreFactory.getInstance().getCertificationPath(certificateList, this.signerCertificate);
      // The caution period for all revocation data is measured from the signature time, not the
      // timestamp time.
      SignatureUtil.verifyCautionPeriodForRevocation(crlList, ocspResponseList, signatureTime, new SignaturePolicyAdapter(policy));
      // verifyOnline is passed on, so whether the path check may go beyond the embedded lists
      // depends on the caller's flag.
      SignaturePolicyChecker.verifyCertificationPathOnGivenDates(policy, certificationPath, signatureTime, timeStampTime, certificateList, crlList, ocspResponseList, verifyOnline);
   }

   /**
    * Builds the XL structure. It first ensures the X-level structure exists, then creates
    * CertificateValues and RevocationValues from the data collected during verification, checks
    * them against the reference properties, and appends them. It refuses any signature that
    * already carries an archive timestamp under either OID.
    */
   @SneakyThrows
   private void createXLStructure(XMLSignaturePolicy policy, boolean verifyOnline) {
      try {
         LOGGER.info("Tworzenie struktury XAdES-XL podpisu");
         List properties = SignatureUtil.getUnsignedPropertyValues(this.signature, OidRegistry.id_aa_ets_archiveTimestamp);
         if (properties != null && !properties.isEmpty()) {
            // The message states the rule: once an archive timestamp is present, no attribute
            // other than an archive timestamp may be added.
            throw new RuntimeException("Nie można dodać atrybutu innego niż archiwalny znacznik czasu ponieważ podpis posiada archiwalny znacznik czasu id_aa_ets_archiveTimestamp");
         } else {
            properties = SignatureUtil.getUnsignedPropertyValues(this.signature, OidRegistry.id_aa_ets_archiveTimestamp2);
            if (properties != null && !properties.isEmpty()) {
               throw new RuntimeException("Nie można dodać atrybutu innego niż archiwalny znacznik czasu ponieważ podpis posiada archiwalny znacznik czasu id_aa_ets_archiveTimestamp2");
            } else {
               // The signature time is read before createXAdESXStructure runs, and the same value
               // is later used for the caution-period checks.
               Date signatureTime = SignatureUtil.getEarliestSignatureTimeDate(this.signature);
               this.createXAdESXStructure(policy, verifyOnline);
               CompleteCertificateRefs completeRefs = null;
               properties = SignatureUtil.getUnsignedPropertyValues(this.signature, OidRegistry.id_aa_ets_certificaterefs);
               if (properties.size() > 0) {
                  completeRefs = (CompleteCertificateRefs)properties.get(0);
               }

               if (null != completeRefs) {
                  // The existing references are checked against the certificates collected during
                  // verification before values are built from those same certificates.
                  this.verifyCompleteCertificateRefs(completeRefs, this.certificates);
               }

               LOGGER.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");
               // One random suffix is shared by both new elements, so their Ids belong together
               // and are unlikely to clash with Ids already in the document.
               String idSuffix = "-" + UUID.randomUUID().toString();
               CertificateValues certificateValues = SignatureUtil.createCertificateValuesFromList(this.certificates, idSuffix);
               RevocationValues revocationValues = SignatureUtil.createRevocationValues(this.crls, this.ocspResponses, idSuffix);
               // The freshly built values go through the same completeness checks used for
               // verification, so a set that does not satisfy the references throws before
               // anything is appended.
               this.verifyCertificateValuesCompleteness(certificateValues);
               SignaturePolicyAdapter policyAdapter = new SignaturePolicyAdapter(policy);
               this.verifyCrlValuesCompleteness(revocationValues, signatureTime, policyAdapter);
               this.verifyOcspValuesCompleteness(revocationValues, signatureTime, policyAdapter);
               // The two trailing nulls are passed for the extra validation-data arguments, so
               // only the certificate and revocation values are appended.
               this.signature.appendValidationValues(certificateValues, revocationValues, null, null, this.extensionContext);
               this.getVerificationState().putTask(SignatureVerificationStep.CERT_AND_REV_VALUES_ADDING, TaskStatus.SUCCEEDED);
               LOGGER.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");
               LOGGER.info("Tworzenie struktury XAdES-XL podpisu zakończone");
            }
         }
      } catch (MarshalException e) {
         throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
      } catch (XMLSignatureException e) {
         throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, new String[]{e.getClass().getName()});
      }
   }

   /**
    * Runs the parent verification, keeps its error instead of throwing it, and then chooses
    * between verifying on embedded values, building the XL structure, checking existing values, or
    * ending early.
    */
   @Override
   @SneakyThrows
   protected void verifyElement(Element element, boolean verifyReferences, XMLSignaturePolicy policy, boolean verifyOnline) throws CodedException, java.io.IOException {
      SignatureChecklist checklist = this.getVerificationState();
      // The task is registered before any work starts, so it appears in the checklist even on
      // paths that never mark it succeeded.
      checklist.putTasks(new SignatureVerificationStep[]{SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION});
      CodedException verificationError = null;

      try {
         // Any failure is kept. A non-coded exception is wrapped so that later branches can
         // rethrow a single CodedException type.
         super.verifyElement(element, verifyReferences, policy, verifyOnline);
      } catch (CodedException e) {
         verificationError = e;
      } catch (Exception e) {
         verificationError = new CodedException(e);
      }

      try {
         // Integrity, policy/structure and path-building must all have succeeded before any XL
         // step. If they did not, the parent error is rethrown, or a RuntimeException is thrown
         // when the checklist failed without one.
         checklist.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[]{SignatureVerificationStep.INTEGRITY_VERIFICATION, SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING});
      } catch (TaskCheckException e) {
         if (null == verificationError) {
            throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
         }

         throw verificationError;
      }

      CertificateValues certificateValues = SignatureUtil.getCertificateValues(this.signature);
      RevocationValues revocationValues = SignatureUtil.getRevocationValues(this.signature);
      // This branch is taken when the signer path was confirmed neither now nor at the timestamp
      // time, so only the embedded validation values can still confirm it.
      if (!TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
            && !TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
         // Falling back to the embedded values requires that the signature timestamp's own path
         // was confirmed now or at its X-time. Otherwise the stored error is rethrown.
         if (!TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION))
               && !TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION))) {
            throw verificationError;
         }

         // With neither values element present, there is nothing to verify offline and the stored
         // error is rethrown.
         if (null == certificateValues && null == revocationValues) {
            throw verificationError;
         }

         RefsOnlyTimeStamp refsOnlyTimeStamp = null;
         // A timestamp is only used if its current verification succeeded. getEarliestTime then
         // picks the earlier of the available ones as the time to verify the path at.
         if (true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION))) {
            refsOnlyTimeStamp = SignatureUtil.getLatestRefsOnlyTimeStamp(this.signature);
         }

         SigAndRefsTimeStamp sigAndRefsTimeStamp = null;
         if (true == TaskStatus.SUCCEEDED.equals(checklist.getTaskInfo(SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))) {
            sigAndRefsTimeStamp = SignatureUtil.getLatestSigAndRefsTimeStamp(this.signature);
         }

         Date timeStampTime = SignatureUtil.getEarliestTime(refsOnlyTimeStamp, sigAndRefsTimeStamp);
         Date signatureTime = SignatureUtil.getEarliestSignatureTimeDate(this.signature);
         // verifyValues throws if only one of the two elements exists, so verifyCertificationPath
         // always receives both.
         this.verifyValues(certificateValues, revocationValues, signatureTime, policy);
         this.verifyCertificationPath(certificateValues, revocationValues, policy, verifyOnline, signatureTime, timeStampTime);
         // On success this branch returns without rethrowing the parent's error, so a path failure
         // caught above is superseded by verification on the embedded values.
         checklist.putTask(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);
      } else {
         // Formats other than the three XL variants and XADES_A need no XL work. The stored error,
         // if any, is rethrown, otherwise the method ends.
         if (!ValidationDataFormat.XADES_X_LONG.equals(this.dataFormat) && !ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(this.dataFormat) && !ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(this.dataFormat) && !ValidationDataFormat.XADES_A.equals(this.dataFormat)) {
            if (null != verificationError) {
               throw verificationError;
            }

            return;
         }

         try {
            // Each variant requires valid references, plus the timestamp it relies on: type 1
            // needs the SigAndRefs timestamp and type 2 the RefsOnly timestamp. XADES_A adds no
            // further requirement here.
            if (ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(this.dataFormat)) {
               checklist.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[]{SignatureVerificationStep.CERT_AND_REV_REFS_OK, SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, SignatureVerificationStep.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION});
            } else if (ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(this.dataFormat)) {
               checklist.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[]{SignatureVerificationStep.CERT_AND_REV_REFS_OK, SignatureVerificationStep.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, SignatureVerificationStep.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION});
            } else if (ValidationDataFormat.XADES_X_LONG.equals(this.dataFormat)) {
               checklist.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[]{SignatureVerificationStep.CERT_AND_REV_REFS_OK});
            }

            // Both values missing means the structure is built and appended. Exactly one missing
            // makes verifyValues throw as incomplete.
            if (null == certificateValues && null == revocationValues) {
               this.createXLStructure(policy, verifyOnline);
            } else {
               this.verifyValues(certificateValues, revocationValues, SignatureUtil.getEarliestSignatureTimeDate(this.signature), policy);
            }

            // Success is recorded even when a parent error exists, and that error is then rethrown
            // right after.
            checklist.putTask(SignatureVerificationStep.CERT_AND_REV_VALUES_OK, TaskStatus.SUCCEEDED);
            if (null != verificationError) {
               throw verificationError;
            }
         } catch (TaskCheckException e) {
            LOGGER.debug("", e);
            if (null == verificationError) {
               throw new UniXAdESVerifyException(ErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE, new String[0]);
            }

            throw verificationError;
         }
      }

   }

   /**
    * The format is stored again after the parent constructor so that this verifier's branch
    * choices read the value passed in here.
    */
   public XAdESXLVerifier(InputStream stream, VerificationProperties properties, ValidationDataFormat dataFormat) throws CodedException {
      super(stream, properties, dataFormat);
      this.dataFormat = dataFormat;
   }
}
