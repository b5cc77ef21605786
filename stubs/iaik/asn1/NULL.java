// Stand-in for IAIK's iaik.asn1.NULL: called members only, written from the callers.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;

public class NULL extends ASN1Object {
  public NULL() {
    asnType = ASN.NULL;
  }

  ASN1Primitive toBC() {
    return DERNull.INSTANCE;
  }

  public String toString() {
    return "NULL";
  }
}
