// Stand-in for IAIK's iaik.x509.ocsp.RevokedInfo: called members only (getRevocationTime, via CertStatus), written from the callers.
package iaik.x509.ocsp;

import java.util.Date;

public class RevokedInfo {
  private final Date revocationTime;

  RevokedInfo(Date revocationTime) {
    this.revocationTime = revocationTime;
  }

  public Date getRevocationTime() {
    return revocationTime;
  }

  public String toString() {
    return "revoked at " + revocationTime;
  }
}
