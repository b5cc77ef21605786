// Stand-in for IAIK's iaik.security.ecc.math.ecgroup.EllipticCurve: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue); the curve arithmetic is
// Bouncy Castle's ECCurve.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import org.bouncycastle.math.ec.ECCurve;

public class EllipticCurve {
  private final FieldElement a;
  private final FieldElement b;
  final ECCurve bc;

  EllipticCurve(FieldElement a, FieldElement b, ECCurve bc) {
    this.a = a;
    this.b = b;
    this.bc = bc;
  }

  public FieldElement getA() { return a; }

  public FieldElement getB() { return b; }

  public Field getField() { return a.getField(); }

  /** The point with these coordinates; ECCException when it is not on the curve. */
  public ECPoint newPoint(AffineCoordinate c) throws ECCException {
    try {
      org.bouncycastle.math.ec.ECPoint p = bc.createPoint(c.getX().toBigInt(), c.getY().toBigInt());
      if (!p.isValid()) throw new ECCException("Point is not on the curve");
      return new ECPoint(this, p);
    } catch (IllegalArgumentException e) {
      throw new ECCException(e.getMessage());
    }
  }
}
