// Stand-in for IAIK's iaik.x509.ocsp.CertStatus: called members only, written from the callers.
package iaik.x509.ocsp;

/** CertStatus ::= CHOICE { good [0], revoked [1] RevokedInfo, unknown [2] }. */
public class CertStatus {
  public static final int good = 0;
  public static final int revoked = 1;
  public static final int unknown = 2;
  private final int status;
  private final RevokedInfo revokedInfo;

  CertStatus(int status, RevokedInfo revokedInfo) {
    this.status = status;
    this.revokedInfo = revokedInfo;
  }

  public int getCertStatus() {
    return status;
  }

  /** The revocation details, or null unless revoked. */
  public RevokedInfo getRevokedInfo() {
    return revokedInfo;
  }

  public String toString() {
    return status == good ? "good" : status == revoked ? String.valueOf(revokedInfo) : "unknown";
  }
}
