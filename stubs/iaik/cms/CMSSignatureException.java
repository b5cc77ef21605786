// Stand-in for IAIK's iaik.cms.CMSSignatureException: called members only, written from the callers.
package iaik.cms;

public class CMSSignatureException extends java.security.SignatureException {
  private Exception wrapped;
  private CertificateIdentifier signerID;

  public CMSSignatureException(String msg) {
    super(msg);
  }

  public CMSSignatureException(String msg, CertificateIdentifier signerID) {
    super(msg);
    this.signerID = signerID;
  }

  public CMSSignatureException(Exception wrapped) {
    super(wrapped.getMessage(), wrapped);
    this.wrapped = wrapped;
  }

  public CMSSignatureException(Exception wrapped, CertificateIdentifier signerID) {
    this(wrapped);
    this.signerID = signerID;
  }

  public Exception getWrappedException() {
    return wrapped;
  }

  public CertificateIdentifier getSignerID() {
    return signerID;
  }
}
