/*
 * Verifies a XAdES-BES signature element in a fixed order: the base class verification runs first,
 * then the integrity step is required to have succeeded, and then the signature is checked against
 * the policy and its signer certificate is verified. The remaining steps are registered in the
 * verification checklist before they run, and each is marked SUCCEEDED only after its check
 * returns.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.InputStream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerificationProperties;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.checklist.TaskStatus;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;
import pl.pelritec.procertum.util.checklist.signature.SignatureChecklist;
import pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep;

class XadesBesVerifier extends XAdESSignatureVerifier {

  protected static final Logger log = LoggerFactory
      .getLogger(XadesBesVerifier.class);

  @SneakyThrows
  @Override
  protected void verifyElement(Element element, boolean check,
                               XMLSignaturePolicy unixadesPolicy, boolean checkForNext) throws CodedException, java.io.IOException {

    // An exception from the base verification is held back instead of thrown, so the checklist
    // decides the outcome: if integrity still succeeded, the exception is discarded and
    // verification continues.
    CodedException codedException = null;

    try {
      super.verifyElement(element, check, unixadesPolicy, checkForNext);
    } catch (CodedException ce) {
      codedException = ce;
    } catch (Exception xe) {
      codedException = new CodedException(xe);
    }

    try {
      // This call throws TaskCheckException unless INTEGRITY_VERIFICATION has the status
      // SUCCEEDED.
      getVerificationState().require(TaskStatus.SUCCEEDED, new SignatureVerificationStep[] {
              SignatureVerificationStep.INTEGRITY_VERIFICATION
      });
    } catch (TaskCheckException e) {
      // The held exception is preferred because it explains the failure; a RuntimeException is
      // thrown only when integrity failed silently.
      if (null != codedException) {
        throw codedException;
      } else {
        throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
      }
    }

    // The three remaining steps are registered first, so a check that throws leaves its step in
    // the checklist without SUCCEEDED.
    getVerificationState().putTasks(new SignatureVerificationStep[] {
            SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
            SignatureVerificationStep.SIGNER_CERT_PATH_BUILDING,
            SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION
    });

    verifySignature(unixadesPolicy, checkForNext, check);
  }

  /**
   * Wykonuje weryfikację sygnatury zgodnie z polityką.
   *
   * @param policy
   *            Obiekt z polityką
   * @param checkForNext
   *            Przekazywane do sprawdzenia atrybutów i weryfikacji certyfikatu
   * @param check
   *            Nieużywane
   */
  private void verifySignature(XMLSignaturePolicy policy, boolean checkForNext,
                               boolean check) {
    log.info("Weryfikacja sygnatury id: " + signature.getId());

    log.info("Sprawdzenie zgodności sygnatury id: " + signature.getId()
        + " z polityką podpisu");

    // This check may throw, in which case the policy step is not marked SUCCEEDED.
    SignaturePolicyChecker.checkMandatedProperties(signature, policy, checkForNext);

    checkAttributeSupport(signature);

    SignatureChecklist status = getVerificationState();
    status.putTask(SignatureVerificationStep.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, TaskStatus.SUCCEEDED);

    verifySignerCertificate(policy, checkForNext, null);

    // This step is marked only after verifySignerCertificate returns without throwing.
    status.putTask(SignatureVerificationStep.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, TaskStatus.SUCCEEDED);

    log.debug("Weryfikacja sygnatury id: " + signature.getId()
        + " zakończona");
  }

  /**
   * Sprawdź obsluge atrybutów w podpisie wykonywanej przez klasę weryfikującą
   * @param signature
   */
  private static void checkAttributeSupport(XAdESSignature signature) {
    UniXAdESUtils.checkAttrSupport(signature, new XAdESSignaturePropertiesSupport(),
                                                             new XAdESDataObjectPropertiesSupport());
  }

  public XadesBesVerifier(InputStream inputStream, VerificationProperties properties) throws CodedException {
    super(inputStream, properties);
    // Set after the super constructor so that the XADES format is in place for later verification.
    this.dataFormat = ValidationDataFormat.XADES;
  }

}
