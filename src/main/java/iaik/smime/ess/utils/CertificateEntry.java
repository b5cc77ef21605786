package iaik.smime.ess.utils;

import iaik.x509.X509Certificate;

/**
 * This class is used to store a certificate together with an alias.
 */
class CertificateEntry {

  private X509Certificate certificate;

  private String alias;

  /**
   * Both values are stored as given, without copying or null checks.
   */
  CertificateEntry(X509Certificate certificate, String alias) {
    this.certificate = certificate;
    this.alias = alias;
  }

  String getAlias() {
    return alias;
  }

  X509Certificate getCertificate() {
    return certificate;
  }
}
