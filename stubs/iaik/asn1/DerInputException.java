// Stand-in for IAIK's iaik.asn1.DerInputException: called members only, written from the callers.
package iaik.asn1;

public class DerInputException extends java.io.IOException {
  public DerInputException(String msg) {
    super(msg);
  }
}
