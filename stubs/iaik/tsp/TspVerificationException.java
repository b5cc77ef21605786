// Stand-in for IAIK's iaik.tsp.TspVerificationException: called members only, written from the callers.
package iaik.tsp;

public class TspVerificationException extends Exception {
  public TspVerificationException(String msg) {
    super(msg);
  }
}
