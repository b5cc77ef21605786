// Stand-in for IAIK's iaik.security.ecc.math.field.PrimeField: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue).
package iaik.security.ecc.math.field;

import java.math.BigInteger;

public class PrimeField extends Field {
  private final BigInteger p;

  public PrimeField(BigInteger p) {
    this.p = p;
  }

  public int getFieldId() { return 1; }

  public BigInteger getSize() { return p; }

  public FieldElement newElement(BigInteger value) {
    return super.newElement(value.mod(p));
  }
}
