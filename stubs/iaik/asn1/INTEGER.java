// Stand-in for IAIK's iaik.asn1.INTEGER: called members only, written from the callers.
package iaik.asn1;

import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class INTEGER extends ASN1Object {
  public INTEGER(int v) {
    this(BigInteger.valueOf(v));
  }

  public INTEGER(BigInteger v) {
    asnType = ASN.INTEGER;
    value = v;
  }

  ASN1Primitive toBC() {
    return new ASN1Integer((BigInteger) value);
  }
}
