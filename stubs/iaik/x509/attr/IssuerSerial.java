// Stand-in for IAIK's iaik.x509.attr.IssuerSerial: called members only, written from the callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import java.math.BigInteger;

/** IssuerSerial ::= SEQUENCE { issuer GeneralNames, serial CertificateSerialNumber, issuerUID OPTIONAL } (RFC 5755). */
public class IssuerSerial {
  private final GeneralNames issuer;
  private final BigInteger serial;

  public IssuerSerial(java.security.cert.X509Certificate cert) {
    try {
      issuer = new GeneralNames(new GeneralName(GeneralName.directoryName, new Name(cert.getIssuerX500Principal().getEncoded())));
    } catch (CodingException e) {
      throw new IllegalArgumentException("Invalid issuer name: " + e.getMessage(), e);
    }
    serial = cert.getSerialNumber();
  }

  /** An invalid structure gives IllegalArgumentException. */
  public IssuerSerial(ASN1Object obj) {
    try {
      issuer = new GeneralNames(obj.getComponentAt(0));
      serial = (BigInteger) obj.getComponentAt(1).getValue();
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid IssuerSerial: " + e, e);
    }
  }

  public GeneralNames getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return serial;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    seq.addComponent(new INTEGER(serial));
    return seq;
  }

  public String toString() {
    return "issuer: " + issuer + ", serial: " + serial;
  }
}
