// Stand-in for IAIK's iaik.smime.ess.ESSRuntimeException: called members only, written from the callers.
package iaik.smime.ess;

public class ESSRuntimeException extends RuntimeException {
  public ESSRuntimeException() {
  }

  public ESSRuntimeException(String msg) {
    super(msg);
  }
}
