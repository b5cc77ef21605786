// Stand-in for IAIK's iaik.smime.ess.ContentHints: called members only, written from the callers.
// ContentHints ::= SEQUENCE { contentDescription UTF8String OPTIONAL, contentType OBJECT IDENTIFIER } (RFC 2634 2.9).
package iaik.smime.ess;

import iaik.asn1.*;
import iaik.asn1.structures.Attribute;

public class ContentHints extends ESSAttributeValue {
  public static final ObjectID oid = ObjectID.contentHint;

  static {
    Attribute.register(oid, ContentHints.class);
  }

  private ObjectID contentType;
  private String contentDescription;

  public ContentHints() {
  }

  public ContentHints(ObjectID contentType) {
    this.contentType = contentType;
  }

  public ContentHints(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1) throw new CodingException("Not a ContentHints");
    int i = 0;
    contentDescription = obj.countComponents() > 1 ? String.valueOf(obj.getComponentAt(i++).getValue()) : null;
    contentType = (ObjectID) obj.getComponentAt(i);
  }

  public String getContentDescription() {
    return contentDescription;
  }

  public void setContentDescription(String description) {
    contentDescription = description;
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (contentDescription != null) seq.addComponent(new UTF8String(contentDescription));
    seq.addComponent(contentType);
    return seq;
  }
}
