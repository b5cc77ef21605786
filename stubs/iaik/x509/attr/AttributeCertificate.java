// Stand-in for IAIK's iaik.x509.attr.AttributeCertificate: called members only, written from the callers.
// Parses with Bouncy Castle's AttributeCertificate (RFC 5755); verification checks the signature with Bouncy Castle's content verifiers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class AttributeCertificate extends Certificate {
  private final org.bouncycastle.asn1.x509.AttributeCertificate ac;

  public AttributeCertificate(byte[] der) throws CertificateException {
    super("X.509");
    try {
      ac = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(der);
    } catch (RuntimeException e) {
      throw new CertificateException("No AttributeCertificate: " + e.getMessage(), e);
    }
  }

  private ASN1Object part(org.bouncycastle.asn1.ASN1Encodable o) {
    try {
      return DerCoder.decode(o.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    } catch (IOException | CodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public BigInteger getSerialNumber() {
    return ac.getAcinfo().getSerialNumber().getValue();
  }

  public Holder getHolder() {
    return new Holder(part(ac.getAcinfo().getHolder()));
  }

  public AttCertIssuer getIssuer() {
    return AttCertIssuer.decode(part(ac.getAcinfo().getIssuer()));
  }

  /** The attributes, as iaik.asn1.structures.Attribute (an undecodable one gives IllegalArgumentException). */
  public Enumeration<Attribute> getAttributes() {
    Vector<Attribute> out = new Vector<>();
    ASN1Sequence attrs = ac.getAcinfo().getAttributes();
    try {
      for (int i = 0; i < attrs.size(); i++) out.add(new Attribute(part(attrs.getObjectAt(i))));
    } catch (CodingException e) {
      throw new IllegalArgumentException("Invalid attribute: " + e.getMessage(), e);
    }
    return out.elements();
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    if (ac.getAcinfo().getExtensions() == null) return null;
    Extension e = ac.getAcinfo().getExtensions().getExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid.getID()));
    return e == null ? null : X509Extensions.create(oid, e.getExtnValue().getOctets(), e.isCritical());
  }

  public ASN1Object toASN1Object() {
    return part(ac);
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    try {
      return ac.getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new CertificateEncodingException(e.getMessage());
    }
  }

  public void verify(PublicKey key) throws CertificateException, InvalidKeyException, SignatureException {
    boolean ok;
    try {
      ok = new X509AttributeCertificateHolder(ac).isSignatureValid(new JcaContentVerifierProviderBuilder().build(key));
    } catch (org.bouncycastle.operator.OperatorCreationException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    } catch (org.bouncycastle.cert.CertException e) {
      throw new SignatureException(e.getMessage(), e);
    }
    if (!ok) throw new SignatureException("Attribute certificate signature invalid");
  }

  /**
   * The sigProvider argument is ignored in this stub, and verification runs through Bouncy
   * Castle's default content verifiers, whereas java.security.cert.Certificate.verify(PublicKey,
   * String) is specified to use the signature engine of the named provider.
   */
  public void verify(PublicKey key, String sigProvider) throws CertificateException, InvalidKeyException, SignatureException {
    verify(key);
  }

  /** Attribute certificates carry no public key. */
  public PublicKey getPublicKey() {
    return null;
  }

  public String toString() {
    return "AttributeCertificate serial " + getSerialNumber() + ", holder " + getHolder();
  }
}
