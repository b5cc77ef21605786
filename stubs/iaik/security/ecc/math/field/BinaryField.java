// Stand-in for IAIK's iaik.security.ecc.math.field.BinaryField: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue); GF(2^m) in polynomial basis.
package iaik.security.ecc.math.field;

import java.math.BigInteger;

public class BinaryField extends Field {
  private final BigInteger polynomial;

  /** The reduction polynomial as a bit string (bit m and bit 0 set). */
  public BinaryField(BigInteger polynomial) {
    this.polynomial = polynomial;
  }

  public int getFieldId() { return 2; }

  public BigInteger getSize() { return BigInteger.ONE.shiftLeft(getOrder()); }

  /** m, the degree of the reduction polynomial. */
  public int getOrder() { return polynomial.bitLength() - 1; }

  public BigInteger getIrreduciblePolynomial() { return polynomial; }
}
