// Stand-in for IAIK's iaik.smime.ess.ContentIdentifier: called members only, written from the callers.
// ContentIdentifier ::= OCTET STRING (RFC 2634 2.7).
package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import java.util.Arrays;

public class ContentIdentifier extends ESSAttributeValue {
  public static final ObjectID oid = ObjectID.contentIdentifier;

  static {
    Attribute.register(oid, ContentIdentifier.class);
  }

  private byte[] id;

  public ContentIdentifier() {
  }

  public ContentIdentifier(byte[] id) {
    this.id = id.clone();
  }

  public ContentIdentifier(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.OCTET_STRING)) throw new CodingException("ContentIdentifier must be an OCTET STRING");
    id = (byte[]) obj.getValue();
  }

  public byte[] get() {
    return id.clone();
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(id);
  }

  public boolean equals(Object o) {
    return o instanceof ContentIdentifier && Arrays.equals(id, ((ContentIdentifier) o).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }
}
