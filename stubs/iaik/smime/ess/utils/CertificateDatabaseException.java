// Stand-in for IAIK's iaik.smime.ess.utils.CertificateDatabaseException: called members only, written from the callers.
package iaik.smime.ess.utils;

public class CertificateDatabaseException extends Exception {
  public CertificateDatabaseException(String msg) {
    super(msg);
  }
}
