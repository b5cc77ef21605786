// Stand-in for IAIK's iaik.smime.ess.utils.KeyDatabaseException: called members only, written from the callers.
package iaik.smime.ess.utils;

public class KeyDatabaseException extends RuntimeException {
  public KeyDatabaseException(String msg) {
    super(msg);
  }
}
