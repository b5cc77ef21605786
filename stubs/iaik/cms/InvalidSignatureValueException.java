// Stand-in for IAIK's iaik.cms.InvalidSignatureValueException: called members only, written from the callers.
package iaik.cms;

public class InvalidSignatureValueException extends CMSSignatureException {
  public InvalidSignatureValueException(String msg) {
    super(msg);
  }

  public InvalidSignatureValueException(String msg, CertificateIdentifier signerID) {
    super(msg, signerID);
  }
}
