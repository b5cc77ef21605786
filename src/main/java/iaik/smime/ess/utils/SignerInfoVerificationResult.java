package iaik.smime.ess.utils;

import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;

/**
 * This class represents the verification result of a SignerInfo, i. e. it wraps information about the signer, the verification
 * status and — if necessary — the CMSSignatureException thrown during verification.
 */
public class SignerInfoVerificationResult {

  /**
   * Signifies that a signature was not verified.
   */
  public final static int SIGNATURE_NOT_VERIFIED = 0;

  /**
   * Signifies that a signature was verified to be valid.
   */
  public final static int SIGNATURE_VALID = 1;

  /**
   * Signifies that a signature was verified to be invalid.
   */
  public final static int SIGNATURE_INVALID = 2;

  /**
   * Always one of SIGNATURE_NOT_VERIFIED, SIGNATURE_VALID or SIGNATURE_INVALID, enforced by
   * setVerificationStatus.
   */
  private int verificationStatus;

  private CertificateIdentifier signerId;

  private CMSSignatureException signatureException;

  /**
   * The status is range-checked; a value outside 0 to 2 throws IllegalArgumentException.
   */
  public SignerInfoVerificationResult(int status, CertificateIdentifier signerId) {
    this.signerId = signerId;
    setVerificationStatus(status);
  }

  /**
   * Create an SignerInfoVerificationResult for the given signer, and initialize the verification status with
   * <code>SIGNATURE_NOT_VERIFIED</code>.
   * 
   * @param signerId
   *          the identifier of the SignerInfo's signer
   */
  public SignerInfoVerificationResult(CertificateIdentifier signerId) {
    // Assigned directly because the constant is known to be in range.
    verificationStatus = SIGNATURE_NOT_VERIFIED;
    this.signerId = signerId;
  }

  /**
   * Get exception occurred during verification of the signature.
   * 
   * @return the exception occured during verification of the signature. May be <code>null</code>, if no exception occured
   *         during verification.
   */
  public CMSSignatureException getSignatureException() {
    return signatureException;
  }

  /**
   * Get the identifier of the signer.
   * 
   * @return the identifier of the signer
   */
  public CertificateIdentifier getSignerID() {
    return signerId;
  }

  /**
   * Get the verification status.
   * 
   * @return int <code>SIGNATURE_VALID</code>, if the signature has been verified to be valid, <code>SIGNATURE_INVALID</code>,
   *         if the signature has not been verified to be valid, <code>SIGNATURE_NOT_VERIFIED</code>, if the signature has not
   *         been (successfully) verified yet.
   */
  public int getVerificationStatus() {
    return verificationStatus;
  }

  /**
   * The setters are package-private, so only code in this package can change a result after it is
   * created.
   */
  void setSignatureException(CMSSignatureException signatureException) {
    this.signatureException = signatureException;
  }

  void setVerificationStatus(int status) {
    // The check relies on the status constants being contiguous from 0 to 2; a new status needs
    // the bounds updated.
    if ((status < SIGNATURE_NOT_VERIFIED) || (status > SIGNATURE_INVALID)) {
      throw new IllegalArgumentException("Cannot create SignerInfoVerificationResult for unknown " + //$NON-NLS-1$
          "verification status " + status); //$NON-NLS-1$
    }
    verificationStatus = status;
  }

}
