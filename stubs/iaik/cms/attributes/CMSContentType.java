// Stand-in for IAIK's iaik.cms.attributes.CMSContentType: called members only, written from the callers.
// The contentType attribute (RFC 5652 11.1): an OBJECT IDENTIFIER.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

public class CMSContentType extends AttributeValue {
  public static final ObjectID oid = ObjectID.contentType;

  static {
    Attribute.register(oid, CMSContentType.class);
  }

  private ObjectID contentType;

  public CMSContentType() {
  }

  public CMSContentType(ObjectID contentType) {
    this.contentType = contentType;
  }

  public ObjectID get() {
    return contentType;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof ObjectID)) throw new CodingException("contentType must be an OBJECT IDENTIFIER");
    contentType = (ObjectID) obj;
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public ASN1Object toASN1Object() {
    return contentType;
  }
}
