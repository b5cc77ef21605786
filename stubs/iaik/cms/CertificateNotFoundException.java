// Stand-in for IAIK's iaik.cms.CertificateNotFoundException: called members only, written from the callers.
package iaik.cms;

public class CertificateNotFoundException extends CMSSignatureException {
  public CertificateNotFoundException(String msg) {
    super(msg);
  }

  public CertificateNotFoundException(String msg, CertificateIdentifier signerID) {
    super(msg, signerID);
  }
}
