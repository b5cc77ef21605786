// Stand-in for IAIK's iaik.cms.UnknownKeyAttribute: called members only; keeps an unregistered key attribute as read.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownKeyAttribute extends KeyAttribute {
  private final ObjectID id;
  private ASN1Object value;

  public UnknownKeyAttribute(ObjectID id) {
    this.id = id;
  }

  public ObjectID getKeyAttributeID() {
    return id;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public ASN1Object toASN1Object() {
    return value;
  }
}
