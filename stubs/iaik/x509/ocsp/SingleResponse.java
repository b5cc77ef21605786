// Stand-in for IAIK's iaik.x509.ocsp.SingleResponse: called members only, written from the callers; reads Bouncy Castle's SingleResponse.
package iaik.x509.ocsp;

import java.text.ParseException;
import java.util.Date;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.RevokedInfo;

public class SingleResponse {
  private final org.bouncycastle.asn1.ocsp.SingleResponse bc;

  SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse bc) {
    this.bc = bc;
  }

  static Date date(ASN1GeneralizedTime t) {
    try {
      return t == null ? null : t.getDate();
    } catch (ParseException e) {
      throw new IllegalArgumentException("Invalid GeneralizedTime: " + e.getMessage(), e);
    }
  }

  CertID getCertID() {
    return new CertID(bc.getCertID());
  }

  public CertStatus getCertStatus() {
    org.bouncycastle.asn1.ocsp.CertStatus s = bc.getCertStatus();
    if (s.getTagNo() == CertStatus.revoked) {
      RevokedInfo ri = RevokedInfo.getInstance(s.getStatus());
      return new CertStatus(CertStatus.revoked, new iaik.x509.ocsp.RevokedInfo(date(ri.getRevocationTime())));
    }
    return new CertStatus(s.getTagNo(), null);
  }

  public Date getThisUpdate() {
    return date(bc.getThisUpdate());
  }

  /** null when the responder gave no nextUpdate. */
  public Date getNextUpdate() {
    return date(bc.getNextUpdate());
  }

  public String toString() {
    return getCertID() + ": " + getCertStatus() + ", thisUpdate " + getThisUpdate();
  }
}
