// Stand-in for IAIK's iaik.asn1.SEQUENCE: called members only, written from the callers.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ConstructedType {
  public SEQUENCE() {
    asnType = ASN.SEQUENCE;
  }

  public SEQUENCE(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }

  ASN1Primitive toBC() {
    return new DERSequence(bcComponents());
  }
}
