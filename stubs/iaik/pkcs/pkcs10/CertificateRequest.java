// Stand-in for IAIK's iaik.pkcs.pkcs10.CertificateRequest: called members only, written from the callers; parses with Bouncy Castle (PKCS#10, RFC 2986).
package iaik.pkcs.pkcs10;

import iaik.pkcs.PKCSParsingException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.CertificationRequest;

public class CertificateRequest {
  private final CertificationRequest request;

  /** Reads one DER CertificationRequest from the stream. */
  public CertificateRequest(InputStream in) throws PKCSParsingException, IOException {
    try {
      request = CertificationRequest.getInstance(new ASN1InputStream(in).readObject());
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new PKCSParsingException("No PKCS#10 request: " + e.getMessage());
    }
    if (request == null) throw new PKCSParsingException("No PKCS#10 request in the input");
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(request.getEncoded(ASN1Encoding.DER));
  }

  public String toString() {
    return "CertificateRequest for " + request.getCertificationRequestInfo().getSubject();
  }
}
