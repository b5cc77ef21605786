// Stand-in for IAIK's iaik.cms.InvalidContentHashException: called members only, written from the callers.
package iaik.cms;

public class InvalidContentHashException extends CMSSignatureException {
  public InvalidContentHashException(String msg) {
    super(msg);
  }

  public InvalidContentHashException(String msg, CertificateIdentifier signerID) {
    super(msg, signerID);
  }
}
