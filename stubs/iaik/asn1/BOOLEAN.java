// Stand-in for IAIK's iaik.asn1.BOOLEAN: called members only, written from the callers.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;

public class BOOLEAN extends ASN1Object {
  public BOOLEAN(boolean v) {
    asnType = ASN.BOOLEAN;
    value = Boolean.valueOf(v);
  }

  ASN1Primitive toBC() {
    return ASN1Boolean.getInstance(((Boolean) value).booleanValue());
  }
}
