// Stand-in for IAIK's iaik.x509.ocsp.OCSPException: called members only, written from the callers.
package iaik.x509.ocsp;

public class OCSPException extends Exception {
  public OCSPException(String msg) {
    super(msg);
  }
}
