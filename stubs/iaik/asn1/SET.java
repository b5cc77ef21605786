// Stand-in for IAIK's iaik.asn1.SET: called members only, written from the callers.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;

public class SET extends ConstructedType {
  public SET() {
    asnType = ASN.SET;
  }

  public SET(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }

  ASN1Primitive toBC() {
    return new DERSet(bcComponents()); // DER: sorted members
  }
}
