// Stand-in for IAIK's iaik.asn1.ENUMERATED: called members only, written from the callers.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;

public class ENUMERATED extends ASN1Object {
  /** getValue() gives an Integer. */
  public ENUMERATED(int v) {
    asnType = ASN.ENUMERATED;
    value = Integer.valueOf(v);
  }

  ASN1Primitive toBC() {
    return new ASN1Enumerated((Integer) value);
  }
}
