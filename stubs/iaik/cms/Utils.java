// Stand-in for IAIK's iaik.cms.Utils: called members only, written from the callers; conversion to and from Bouncy Castle's ASN.1.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public final class Utils {
  private Utils() {
  }

  static ASN1Primitive bc(ASN1Object o) {
    try {
      return ASN1Primitive.fromByteArray(DerCoder.encode(o));
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  static ASN1Object iaik(ASN1Encodable e) {
    try {
      return DerCoder.decode(e.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    } catch (IOException | CodingException e1) {
      throw new IllegalArgumentException(e1.getMessage(), e1);
    }
  }

  static AlgorithmID alg(org.bouncycastle.asn1.x509.AlgorithmIdentifier a) {
    return new AlgorithmID(iaik(a));
  }

  static org.bouncycastle.asn1.x509.AlgorithmIdentifier alg(AlgorithmID a) {
    return org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(bc(a.toASN1Object()));
  }

  /** Decodes DER (the type is only a hint); null if the bytes are no DER object. */
  public static ASN1Object decodeASN1(byte[] der, ObjectID type) {
    try {
      return DerCoder.decode(der);
    } catch (CodingException e) {
      return null;
    }
  }

  public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
    byte[] buf = buffer != null ? buffer : new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) if (out != null) out.write(buf, 0, n);
  }

  public static void printIndented(String text, boolean firstLine, String indent, StringBuffer out) {
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++) {
      if (i > 0 || firstLine) out.append(indent);
      out.append(lines[i]).append('\n');
    }
  }

  public static SigningCertificate makeSigningCertificate(X509Certificate[] certs, iaik.asn1.structures.PolicyInformation[] policies, boolean issuerSerial, SecurityProvider provider) throws CMSException {
    try {
      SigningCertificate sc = new SigningCertificate(certs, issuerSerial, provider);
      if (policies != null) sc.setPolicies(policies);
      return sc;
    } catch (Exception e) {
      throw new CMSException("Cannot create SigningCertificate: " + e);
    }
  }

  public static SigningCertificateV2 makeSigningCertificateV2(X509Certificate[] certs, AlgorithmID hash, iaik.asn1.structures.PolicyInformation[] policies, boolean issuerSerial, SecurityProvider provider) throws CMSException {
    try {
      SigningCertificateV2 sc = new SigningCertificateV2(certs, hash, issuerSerial, provider);
      if (policies != null) sc.setPolicies(policies);
      return sc;
    } catch (Exception e) {
      throw new CMSException("Cannot create SigningCertificateV2: " + e);
    }
  }
}
