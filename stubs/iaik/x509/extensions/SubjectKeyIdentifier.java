// Stand-in for IAIK's iaik.x509.extensions.SubjectKeyIdentifier: called members only, written from the callers; decodes/encodes the KeyIdentifier OCTET STRING.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import org.bouncycastle.util.encoders.Hex;

public class SubjectKeyIdentifier extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");
  private byte[] id;

  public SubjectKeyIdentifier() {
  }

  public SubjectKeyIdentifier(byte[] id) {
    this.id = id;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    if (!(obj instanceof OCTET_STRING)) throw new X509ExtensionException("SubjectKeyIdentifier is not an OCTET STRING");
    id = (byte[]) obj.getValue();
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(id);
  }

  public byte[] get() {
    return id;
  }

  public String toString() {
    return Hex.toHexString(id);
  }
}
