// Stand-in for IAIK's iaik.cms.KeyAttribute: called members only, written from the callers (OtherKeyAttribute).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import java.util.Arrays;

public abstract class KeyAttribute {
  public KeyAttribute() {
  }

  public abstract ObjectID getKeyAttributeID();

  public abstract void decode(ASN1Object obj);

  public abstract ASN1Object toASN1Object();

  public boolean equals(Object o) {
    return o instanceof KeyAttribute && getKeyAttributeID().equals(((KeyAttribute) o).getKeyAttributeID())
        && Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((KeyAttribute) o).toASN1Object()));
  }

  public int hashCode() {
    return getKeyAttributeID().hashCode();
  }
}
