// Stand-in for IAIK's iaik.security.ecc.math.field.FieldElement: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue).
package iaik.security.ecc.math.field;

import java.math.BigInteger;

public class FieldElement {
  private final Field field;
  private final BigInteger value;

  FieldElement(Field field, BigInteger value) {
    this.field = field;
    this.value = value;
  }

  public Field getField() { return field; }

  public BigInteger toBigInt() { return value; }

  public boolean testBit(int n) { return value.testBit(n); }

  public boolean equals(Object o) {
    return o instanceof FieldElement && ((FieldElement) o).value.equals(value);
  }

  public int hashCode() { return value.hashCode(); }
}
