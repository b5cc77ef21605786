// Stand-in for IAIK's iaik.cms.CertificateSet: called members only, written from the callers.
// CertificateSet ::= SET OF CertificateChoices (X.509 certificates and v2 attribute certificates [2]).
package iaik.cms;

import iaik.asn1.*;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

public class CertificateSet {
  private final List<Certificate> certs = new ArrayList<>();

  public CertificateSet() {
  }

  public CertificateSet(DerInputStream in) throws IOException {
    try {
      read(Utils.bc(DerCoder.decode(in)));
    } catch (CodingException | CertificateException e) {
      throw new IOException("Cannot read CertificateSet: " + e.getMessage(), e);
    }
  }

  CertificateSet(ASN1Set set) throws CertificateException {
    read(set);
  }

  private void read(org.bouncycastle.asn1.ASN1Primitive p) throws CertificateException {
    ASN1Encodable[] items;
    if (p instanceof ASN1TaggedObject) p = ((ASN1TaggedObject) p).getBaseObject().toASN1Primitive();
    items = p instanceof ASN1Set ? ((ASN1Set) p).toArray() : ((org.bouncycastle.asn1.ASN1Sequence) p).toArray();
    for (ASN1Encodable e : items) {
      try {
        if (e instanceof ASN1TaggedObject) {
          ASN1TaggedObject t = (ASN1TaggedObject) e;
          if (t.getTagNo() == 2) certs.add(new AttributeCertificate(new DERSequence(org.bouncycastle.asn1.ASN1Sequence.getInstance(t, false).toArray()).getEncoded(ASN1Encoding.DER)));
        } else {
          certs.add(new X509Certificate(e.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
        }
      } catch (IOException ex) {
        throw new CertificateException(ex.getMessage(), ex);
      }
    }
  }

  public boolean isEmpty() {
    return certs.isEmpty();
  }

  public void setCertificates(Certificate[] certificates) {
    certs.clear();
    if (certificates != null) for (Certificate c : certificates) certs.add(c);
  }

  public void addCertificate(Certificate c) {
    certs.add(c);
  }

  public Certificate[] getCertificates() {
    return certs.toArray(new Certificate[0]);
  }

  public X509Certificate[] getX509Certificates() {
    List<X509Certificate> out = new ArrayList<>();
    for (Certificate c : certs) if (c instanceof X509Certificate) out.add((X509Certificate) c);
    return out.toArray(new X509Certificate[0]);
  }

  public AttributeCertificate[] getAttributeCertificates() {
    List<AttributeCertificate> out = new ArrayList<>();
    for (Certificate c : certs) if (c instanceof AttributeCertificate) out.add((AttributeCertificate) c);
    return out.toArray(new AttributeCertificate[0]);
  }

  /**
   * This stub always returns an empty array, and read() drops every tagged choice except [2], so
   * no other-format certificates ever reach the set; the IAIK class returns the other certificates
   * the set holds.
   */
  public OtherCertificate[] getOtherCertificates() {
    return new OtherCertificate[0];
  }

  public X509Certificate getX509Certificate(CertificateIdentifier id) {
    for (X509Certificate c : getX509Certificates()) if (id.identifiesCert(c)) return c;
    return null;
  }

  ASN1Set toBC() {
    org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
    for (Certificate c : certs) {
      try {
        org.bouncycastle.asn1.ASN1Primitive p = org.bouncycastle.asn1.ASN1Primitive.fromByteArray(c.getEncoded());
        v.add(c instanceof AttributeCertificate ? new org.bouncycastle.asn1.DERTaggedObject(false, 2, p) : p);
      } catch (IOException | CertificateEncodingException e) {
        throw new IllegalStateException("Cannot encode certificate: " + e.getMessage(), e);
      }
    }
    return new org.bouncycastle.asn1.DERSet(v);
  }

  public ASN1Object toASN1Object() {
    return Utils.iaik(toBC());
  }
}
