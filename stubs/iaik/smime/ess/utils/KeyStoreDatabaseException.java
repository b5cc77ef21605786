// Stand-in for IAIK's iaik.smime.ess.utils.KeyStoreDatabaseException: called members only, written from the callers.
package iaik.smime.ess.utils;

public class KeyStoreDatabaseException extends CertificateDatabaseException {
  public KeyStoreDatabaseException(String msg) {
    super(msg);
  }
}
