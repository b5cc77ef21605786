// Stand-in for IAIK's iaik.x509.ocsp.UnknownResponseException: called members only, written from the callers.
package iaik.x509.ocsp;

/** An OCSP response whose responseType is not known. */
public class UnknownResponseException extends Exception {
  public UnknownResponseException(String msg) {
    super(msg);
  }
}
