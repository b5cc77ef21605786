// Stand-in for IAIK's iaik.pkcs.PKCS7CertList: called members only, written from the callers; a certs-only PKCS#7 SignedData through the JDK's CertificateFactory.
package iaik.pkcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class PKCS7CertList {
  private X509Certificate[] certificates = new X509Certificate[0];

  public PKCS7CertList() {
  }

  public PKCS7CertList(InputStream in) throws PKCSParsingException, IOException {
    try {
      certificates = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
    } catch (CertificateException e) {
      throw new PKCSParsingException("Invalid PKCS#7 certificate list: " + e.getMessage());
    }
  }

  public X509Certificate[] getCertificateList() {
    return certificates.clone();
  }

  public void setCertificateList(X509Certificate[] certificates) {
    this.certificates = certificates.clone();
  }

  public void writeTo(OutputStream out) throws IOException {
    try {
      out.write(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificates)).getEncoded("PKCS7"));
    } catch (CertificateException e) {
      throw new IOException("Cannot encode PKCS#7 certificate list: " + e.getMessage(), e);
    }
  }
}
