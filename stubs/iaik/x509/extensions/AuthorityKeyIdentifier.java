// Stand-in for IAIK's iaik.x509.extensions.AuthorityKeyIdentifier: called members only, written from the callers; decodes/encodes the value (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;
import org.bouncycastle.util.encoders.Hex;

public class AuthorityKeyIdentifier extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");
  private byte[] keyIdentifier;
  private GeneralNames issuer;
  private BigInteger serial;

  public AuthorityKeyIdentifier() {
  }

  public AuthorityKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof iaik.asn1.SEQUENCE)) throw new X509ExtensionException("AuthorityKeyIdentifier is not a SEQUENCE");
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        switch (c.getAsnType().getTag()) {
          case 0:
            c.forceImplicitlyTagged(ASN.OCTET_STRING);
            keyIdentifier = (byte[]) ((ASN1Object) c.getValue()).getValue();
            break;
          case 1:
            c.forceImplicitlyTagged(ASN.SEQUENCE);
            issuer = new GeneralNames((ASN1Object) c.getValue());
            break;
          case 2:
            c.forceImplicitlyTagged(ASN.INTEGER);
            serial = (BigInteger) ((ASN1Object) c.getValue()).getValue();
            break;
          default:
            throw new X509ExtensionException("Unknown tag " + c.getAsnType().getTag());
        }
      }
    } catch (X509ExtensionException e) {
      throw e;
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid AuthorityKeyIdentifier: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (keyIdentifier != null) seq.addComponent(new CON_SPEC(0, new OCTET_STRING(keyIdentifier), true));
    if (issuer != null) seq.addComponent(new CON_SPEC(1, issuer.toASN1Object(), true));
    if (serial != null) seq.addComponent(new CON_SPEC(2, new INTEGER(serial), true));
    return seq;
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  public GeneralNames getAuthorityCertIssuer() {
    return issuer;
  }

  public BigInteger getAuthorityCertSerialNumber() {
    return serial;
  }

  public String toString() {
    return (keyIdentifier != null ? "keyIdentifier: " + Hex.toHexString(keyIdentifier) : "")
        + (issuer != null ? " authorityCertIssuer: " + issuer : "") + (serial != null ? " authorityCertSerialNumber: " + serial : "");
  }
}
