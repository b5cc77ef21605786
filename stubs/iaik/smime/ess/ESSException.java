// Stand-in for IAIK's iaik.smime.ess.ESSException: called members only, written from the callers.
// Unchecked: the first commit's ESSUtil throws it without declaring it, while ESSLayers and SignedReceipt catch it.
package iaik.smime.ess;

public class ESSException extends RuntimeException {
  public ESSException() {
  }

  public ESSException(String msg) {
    super(msg);
  }
}
