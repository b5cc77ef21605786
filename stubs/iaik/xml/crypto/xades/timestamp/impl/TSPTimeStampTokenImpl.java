// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl: called members only, written from
// the callers; wraps the first commit's iaik.tsp.TimeStampToken (RFC 3161).
package iaik.xml.crypto.xades.timestamp.impl;

import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.security.cert.X509Certificate;
import java.util.Date;

public class TSPTimeStampTokenImpl implements TSPTimeStampToken {
  protected iaik.tsp.TimeStampToken token_;

  public TSPTimeStampTokenImpl(byte[] encoded) throws TimeStampTokenException {
    try {
      token_ = new iaik.tsp.TimeStampToken(encoded);
    } catch (Exception e) {
      throw new TimeStampTokenException(e);
    }
  }

  public TSPTimeStampTokenImpl(iaik.tsp.TimeStampToken token) throws TimeStampTokenException {
    if (token == null) throw new TimeStampTokenException("No time-stamp token.");
    token_ = token;
  }

  public X509Certificate getTSACertificate() {
    return token_.getSigningCertificate();
  }

  public Date getTime() {
    return token_.getTSTInfo().getGenTime();
  }

  public byte[] getDEREncoded() throws iaik.xml.crypto.xades.timestamp.TimeStampTokenException {
    try {
      return token_.getEncoded();
    } catch (iaik.cms.CMSException e) {
      throw new IllegalStateException(e);
    }
  }
}
