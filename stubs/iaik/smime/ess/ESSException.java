// Stand-in for IAIK's iaik.smime.ess.ESSException: called members only, written from the callers.
package iaik.smime.ess;

public class ESSException extends Exception {
  public ESSException() {
  }

  public ESSException(String msg) {
    super(msg);
  }
}
