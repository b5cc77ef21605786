// Stand-in for IAIK's iaik.smime.ess.UnknownSecurityCategory: called members only; keeps an unregistered category value as read.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownSecurityCategory extends SecurityCategory {
  private final ObjectID type;
  private ASN1Object value;

  public UnknownSecurityCategory(ObjectID type) {
    this.type = type;
  }

  public ObjectID getType() {
    return type;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public String toString() {
    return "SecurityCategory " + type.getNameAndID() + ": " + value;
  }
}
