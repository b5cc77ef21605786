// Stand-in for IAIK's iaik.x509.attr.TargetException: called members only, written from the callers.
package iaik.x509.attr;

public class TargetException extends Exception {
  public TargetException(String msg) {
    super(msg);
  }
}
