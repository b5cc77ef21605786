package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

/**
 * equals and hashCode are not overridden, so two entries holding the same CRL are still distinct
 * in a set.
 */
class CrlEntry
{
  final X509CRL crl;
  /**
   * Wall-clock milliseconds. It is fixed at creation and does not depend on the CRL's nextUpdate.
   * Only CachingCrlStore reads it.
   */
  final long expiryTime;
  final String key;

  public CrlEntry(X509CRL crl, String key)
  {
    this.crl = crl;
    this.key = key;
    // wpis wygasa po minucie od utworzenia
    this.expiryTime = System.currentTimeMillis() + 60000;
  }

  /**
   * @return the crl
   */
  public X509CRL getCrl()
  {
    return crl;
  }

  /**
   * @return the expiryTime
   */
  public long getExpiryTime()
  {
    return expiryTime;
  }

  /**
   * @return the key
   */
  public String getKey()
  {
    return key;
  }
}
