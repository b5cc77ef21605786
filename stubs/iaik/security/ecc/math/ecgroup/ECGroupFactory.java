// Stand-in for IAIK's iaik.security.ecc.math.ecgroup.ECGroupFactory: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue); builds Bouncy Castle curves
// over the coefficients' field.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;
import java.math.BigInteger;
import org.bouncycastle.math.ec.ECCurve;

public class ECGroupFactory {
  private static final ECGroupFactory INSTANCE = new ECGroupFactory();

  public static ECGroupFactory getInstance() {
    return INSTANCE;
  }

  /** y^2 = x^3 + ax + b (prime) or y^2 + xy = x^3 + ax^2 + b (binary), with a base point of order r; cofactor may be null. */
  public EllipticCurve getCurve(FieldElement a, FieldElement b, BigInteger r, int cofactor) {
    BigInteger h = BigInteger.valueOf(cofactor);
    if (a.getField() instanceof PrimeField)
      return new EllipticCurve(a, b, new ECCurve.Fp(a.getField().getSize(), a.toBigInt(), b.toBigInt(), r, h));
    BigInteger poly = ((BinaryField) a.getField()).getIrreduciblePolynomial();
    int m = poly.bitLength() - 1;
    int[] k = new int[3];
    int n = 0;
    for (int i = 1; i < m && n < 3; i++) if (poly.testBit(i)) k[n++] = i;
    ECCurve curve = n == 1 ? new ECCurve.F2m(m, k[0], 0, 0, a.toBigInt(), b.toBigInt(), r, h)
        : new ECCurve.F2m(m, k[0], k[1], k[2], a.toBigInt(), b.toBigInt(), r, h);
    return new EllipticCurve(a, b, curve);
  }
}
