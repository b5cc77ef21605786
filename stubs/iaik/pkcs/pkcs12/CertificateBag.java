// Stand-in for IAIK's iaik.pkcs.pkcs12.CertificateBag: called members only, written from the callers.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/** An X.509 certificate with its optional friendlyName and localKeyID. */
public class CertificateBag {
  private final X509Certificate cert;
  final String friendlyName;
  final byte[] localKeyID;

  public CertificateBag(X509Certificate cert) {
    this(cert, null, null);
  }

  public CertificateBag(X509Certificate cert, String friendlyName, byte[] localKeyID) {
    this.cert = cert;
    this.friendlyName = friendlyName;
    this.localKeyID = localKeyID;
  }

  public X509Certificate getCertificate() {
    return cert;
  }

  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    if (bags == null) return null;
    X509Certificate[] out = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++) out[i] = bags[i].cert;
    return out;
  }
}
