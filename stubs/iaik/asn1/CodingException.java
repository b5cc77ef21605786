// Stand-in for IAIK's iaik.asn1.CodingException: called members only, written from the callers.
package iaik.asn1;

public class CodingException extends RuntimeException {
  public CodingException() {
  }

  public CodingException(String msg) {
    super(msg);
  }
}
