// Stand-in for IAIK's iaik.asn1.structures.UnknownAttributeValue: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** A value of an attribute type with no registered class: kept as read. */
public class UnknownAttributeValue extends AttributeValue {
  private ObjectID type;
  private ASN1Object value;

  public UnknownAttributeValue(ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }

  public ObjectID getAttributeType() {
    return type;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public ASN1Object toASN1Object() {
    return value;
  }
}
