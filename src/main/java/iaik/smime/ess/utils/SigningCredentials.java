package iaik.smime.ess.utils;

import iaik.utils.KeyAndCertificate;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * A simple container holding a private key together with its corresponding certificate chain and an alias.
 */
class SigningCredentials {

  private PrivateKey privateKey;

  private X509Certificate[] certificates;

  private String alias;

  /**
   * The chain array is stored without copying, so later changes by the caller show through here.
   */
  SigningCredentials(PrivateKey privateKey, X509Certificate[] certificateChain, String alias) {
    this.privateKey = privateKey;
    this.certificates = certificateChain;
    this.alias = alias;
  }

  String getAlias() {
    return alias;
  }

  X509Certificate[] getCertificates() {
    return certificates;
  }

  KeyAndCertificate toKeyAndCertificate() {
    // Each call builds a new KeyAndCertificate from the same key and chain array.
    return new KeyAndCertificate(privateKey, certificates);
  }

  PrivateKey getPrivateKey() {
    return privateKey;
  }
}
