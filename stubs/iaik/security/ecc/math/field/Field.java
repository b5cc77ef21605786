// Stand-in for IAIK's iaik.security.ecc.math.field.Field: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue); the field an elliptic curve is over.
package iaik.security.ecc.math.field;

import java.math.BigInteger;

public abstract class Field {
  public Field() {
  }

  /** 1 for a prime field, 2 for a binary field (the caller's PRIMEFIELD_TYPE and BINARYFIELD_TYPE). */
  public abstract int getFieldId();

  /** The number of elements: p, or 2^m. */
  public abstract BigInteger getSize();

  public FieldElement newElement(BigInteger value) {
    return new FieldElement(this, value);
  }

  /** From big-endian bytes. */
  public FieldElement newElement(byte[] value) {
    return newElement(new BigInteger(1, value));
  }
}
