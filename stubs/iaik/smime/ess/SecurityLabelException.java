// Stand-in for IAIK's iaik.smime.ess.SecurityLabelException: called members only, written from the callers.
package iaik.smime.ess;

public class SecurityLabelException extends ESSRuntimeException {
  public SecurityLabelException() {
  }

  public SecurityLabelException(String msg) {
    super(msg);
  }
}
