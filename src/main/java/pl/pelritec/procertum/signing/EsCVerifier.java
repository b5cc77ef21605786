/*
 * Verifies a CAdES signature at ES-C level on top of the time-stamp verification it inherits, and
 * adds the ES-C reference attributes when they are missing. verify runs the inherited checks but
 * defers their exception, and the recorded checklist results then decide whether that exception is
 * rethrown. When the signer certificate status was confirmed, the signature-time-stamp path must
 * also hold. After that, CompleteCertificateRefs and CompleteRevocationRefs are either added (both
 * absent) or required to be present. Adding draws on the inherited certVals, crlVals and ocspVals
 * lists. Subclasses can turn adding off through isAddCompleteRefsEnabled.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ets.attributes.CompleteCertificateRefs;
import ets.attributes.CompleteRevocationRefs;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;

class EsCVerifier extends SignatureTimeStampVerifier {
  private static final Logger logger = LoggerFactory.getLogger(EsCVerifier.class);
  
  EsCVerifier(boolean embeds, VerificationProperties properties) {
    super(embeds, properties);
    // verify compares this format's level with ES_C; a lower level stops after the base checks.
    this.validationDataFormat = SignatureFormat.ES_C;
  }
  
  /**
   * SneakyThrows lets checked exceptions from the called helpers leave this method without being
   * declared.
   */
  @SneakyThrows
  public void verify(SignedDataStream sdstream, Object signerInfoOrCounterSignature, Object parentSignatureInfo, X509Certificate caCertificate, MessageDigest rootMD) throws CodedException {
    // Holds the inherited verification's failure so the checklist, not the first exception,
    // decides what is reported.
    CodedException deferredException = null;
    SignatureChecklist checkList = getCheckList();
    // Only addCompleteRefs or verifyCompleteRefs mark this step SUCCEEDED.
    checkList.putTasks(new SignatureVerificationStep[] { SignatureVerificationStep.CERT_AND_REV_REFS_OK });
    try {
      super.verify(sdstream, signerInfoOrCounterSignature, parentSignatureInfo, caCertificate, rootMD);
    }
    catch(CodedException ce) {
      deferredException = ce;
    } catch(Exception e) {
      // Exceptions without an error code are wrapped so all deferred failures share one type.
      deferredException = new CodedException(e);
    } 
    try {
      // Integrity, policy/structure and signer path building must all have succeeded. Otherwise
      // the deferred exception is rethrown, or a RuntimeException if the inherited checks failed
      // silently.
      checkList.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[] { SignatureVerificationStep.INTEGRITY_VERIFICATION, SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING });
    } catch(TaskCheckException tce) {
      if(null == deferredException) {
        throw new RuntimeException("One of required tasks did not succeed without throwing an exception", tce);
      }
      throw deferredException;
    }
    // Entered only when the signer certificate status was confirmed neither now nor at time-stamp
    // time. The refs are then checked just for logging, and the finally block always throws, so
    // verification never goes past this branch.
    if(!TaskStatus.SUCCEEDED.equals(getCheckList().getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) && !TaskStatus.SUCCEEDED.equals(getCheckList().getTaskInfo(SignatureVerificationStep.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
      try {
        verifyCompleteRefs(sdstream, signerInfoOrCounterSignature, this.signaturePolicy);
      }
      catch(Exception e1) {
        logger.error("", e1);
      } finally {
        // without a valid signer certificate status the earlier failure is reported in any case
        if(null == deferredException) {
          throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
        }
        throw deferredException;
      }
    }
    // With a format below ES_C the method ends here, rethrowing any deferred exception first.
    if(this.validationDataFormat.getLevel() < SignatureFormat.ES_C.getLevel()) {
      if(null != deferredException) {
        throw deferredException;
      }
      return;
    } 
    try {
      // Path building and current status of the signature time-stamp certificate must both have
      // succeeded.
      checkList.require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[] { SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_BUILDING, SignatureVerificationStep.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION });
    } catch(TaskCheckException tce) {
      if(null == deferredException) {
        throw new RuntimeException("One of required tasks did not succeed without throwing an exception", tce);
      }
      throw deferredException;
    }
    // Past the check above, the deferred exception is not rethrown any more; the outcome rests on
    // the refs step and the exceptions caught below.
    try {
      CompleteCertificateRefs completeCertRefs = CadesUtils.getCompleteCertificateRefs(signerInfoOrCounterSignature);
      CompleteRevocationRefs completeRevocRefs = CadesUtils.getCompleteRevocationRefs(signerInfoOrCounterSignature);
      // Refs are added only when both are absent. If just one is present, verifyCompleteRefs
      // throws for the missing one.
      if(null == completeCertRefs && null == completeRevocRefs) {
        addCompleteRefs(sdstream, signerInfoOrCounterSignature, this.signaturePolicy);
      } else {
        verifyCompleteRefs(sdstream, signerInfoOrCounterSignature, this.signaturePolicy);
      } 
    }
    catch(InvalidKeyException ivke) {
      // Each key or provider error is logged with the CA certificate's subject and serial, then
      // wrapped with EXTERNAL_EXCEPTION and the exception's class name.
      logger.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(caCertificate));
      throw new SignatureException2(ivke, ErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
    } catch(NoSuchAlgorithmException nsae) {
      logger.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(caCertificate));
      throw new SignatureException2(nsae, ErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
    } catch(KeyStoreException kse) {
      logger.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(caCertificate));
      throw new SignatureException2(kse, ErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
    } catch(NoSuchProviderException nspe) {
      logger.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateStrings.getSubjectAndSerialNumberString(caCertificate));
      throw new SignatureException2(nspe, ErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
    } 
  }
  
  protected void addCompleteRefs(SignedDataStream sdstream, Object signerInfoOrCounterSignature, SignPolicyHash spolicy) throws CodingException, CMSParsingException, IOException, NoSuchAlgorithmException, CertificateEncodingException, CodedException, InvalidKeyException, KeyStoreException, NoSuchProviderException {
    // The signing certificate is validated first, at the date of the first signature time stamp,
    // then certificate refs and revocation refs are added in that order. The step is marked only
    // when all of these return without throwing. When adding is disabled, the step is marked
    // SUCCEEDED with nothing added.
    if(isAddCompleteRefsEnabled()) {
      logger.debug("Dodawanie atrybut\u00f3w CompleteCertificateRefs i CompleteRevocationRefs do podpisu");
      Date tst = getFirstSignatureTimeStampDate(signerInfoOrCounterSignature);
      verifySigningCertificate(signerInfoOrCounterSignature, spolicy, this.verifyQualified, tst);
      addCompleteCertificateRefs(sdstream, signerInfoOrCounterSignature, spolicy);
      addCompleteRevocationRefsAttribute(sdstream, signerInfoOrCounterSignature, spolicy);
      getCheckList().putTask(SignatureVerificationStep.CERT_AND_REV_REFS_OK, TaskStatus.SUCCEEDED);
      logger.debug("Dodawanie atrybut\u00f3w CompleteCertificateRefs i CompleteRevocationRefs do podpisu zako\u0144czone");
    } else {
      getCheckList().putTask(SignatureVerificationStep.CERT_AND_REV_REFS_OK, TaskStatus.SUCCEEDED);
    } 
  }
  
  /**
   * Override point for subclasses; here adding is always enabled.
   */
  protected boolean isAddCompleteRefsEnabled() {
    return true;
  }
  
  protected void addCompleteCertificateRefs(SignedDataStream sdstream, Object signerInfoOrCounterSignature, SignPolicyHash spolicy) throws NoSuchAlgorithmException, CertificateEncodingException, CodedException {
    logger.debug("Dodawanie CompleteCertificateRefs");
    ArrayList bcCerts = new ArrayList();
    // The first element of certVals is skipped. certVals must therefore hold at least one entry,
    // since subList(1, 0) on an empty list throws IndexOutOfBoundsException.
    SignerAttributes.addCertificateRefs(sdstream, signerInfoOrCounterSignature, spolicy, certVals.subList(1, certVals.size()));
    logger.debug("Dodawanie CompleteCertificateRefs zako\u0144czone");
  }
  
  protected void verifyCompleteRefs(SignedDataStream sdstream, Object signerInfoOrCounterSignature, SignPolicyHash spolicy) throws SignatureVerificationException {
    // Certificate refs are checked before revocation refs, and the first missing one throws. The
    // step is marked only when both are present.
    checkCompleteCertificateRefs(sdstream, signerInfoOrCounterSignature, spolicy);
    checkCompleteRevocationRefs(sdstream, signerInfoOrCounterSignature, spolicy);
    getCheckList().putTask(SignatureVerificationStep.CERT_AND_REV_REFS_OK, TaskStatus.SUCCEEDED);
  }
  
  private void checkCompleteRevocationRefs(SignedDataStream sdstream, Object signerInfoOrCounterSignature, SignPolicyHash spolicy) throws SignatureVerificationException {
    CompleteRevocationRefs aets_risv = null;
    try {
      aets_risv = CadesUtils.getCompleteRevocationRefs(signerInfoOrCounterSignature);
    } catch(CodingException e) {
      logger.error("", e);
    } 
    if(aets_risv == null) {
      throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteRevocationRefs");
    } 
  }
  
  /**
   * Same rule as the revocation check: a decoding error is logged and counts as missing.
   */
  private void checkCompleteCertificateRefs(SignedDataStream sdstream, Object signerInfoOrCounterSignature, SignPolicyHash spolicy) throws SignatureVerificationException {
    CompleteCertificateRefs aets_cr = null;
    try {
      aets_cr = CadesUtils.getCompleteCertificateRefs(signerInfoOrCounterSignature);
    } catch(CodingException e) {
      logger.error("", e);
    } 
    if(aets_cr == null)
      throw new SignatureVerificationException(ErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteCertificateRefs"); 
  }
  
  private void addCompleteRevocationRefsAttribute(SignedDataStream sdstream, Object signerInfoOrCounterSignature, SignPolicyHash spolicy) {
    logger.debug("Dodawanie atrybutu CompleteRevocationRefs");
    // Built from the inherited crlVals and ocspVals collected for this signature.
    CompleteRevocationRefs cc = new CompleteRevocationRefs(this.crlVals, this.ocspVals);
    Attribute attribute = new Attribute(OidRegistry.id_aa_ets_revocationRefs, new ASN1Object[] { cc.toASN1Object() });
    // Targets that are neither SignerInfo nor CounterSignature are skipped silently.
    if(signerInfoOrCounterSignature instanceof SignerInfo)
      ((SignerInfo)signerInfoOrCounterSignature).addUnSignedAttribute(attribute);
    else if(signerInfoOrCounterSignature instanceof CounterSignature)
      ((CounterSignature)signerInfoOrCounterSignature).addUnsignedAttributes(new Attribute[] { attribute }); 
    logger.debug("Dodawanie atrybutu CompleteRevocationRefs zako\u0144czone");
  }
}
