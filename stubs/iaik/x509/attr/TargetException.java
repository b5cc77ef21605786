// Stand-in for IAIK's iaik.x509.attr.TargetException: called members only, written from the callers.
// Unchecked: the first commit's ProxyInfo both catches it around Targets.isTargetFor and calls isTargetFor where it is not declared.
package iaik.x509.attr;

public class TargetException extends RuntimeException {
  public TargetException(String msg) {
    super(msg);
  }
}
