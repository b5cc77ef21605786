// Stand-in for IAIK's iaik.tsp.TspSigningException: called members only, written from the callers.
package iaik.tsp;

public class TspSigningException extends Exception {
  public TspSigningException(String msg) {
    super(msg);
  }
}
