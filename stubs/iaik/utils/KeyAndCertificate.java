// Stand-in for IAIK's iaik.utils.KeyAndCertificate: called members only, written from the callers.
package iaik.utils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A private key with its certificate chain (user certificate first). */
public class KeyAndCertificate {
  private final PrivateKey privateKey;
  private final X509Certificate[] chain;

  public KeyAndCertificate(PrivateKey privateKey, X509Certificate[] chain) {
    this.privateKey = privateKey;
    this.chain = chain;
  }
}
