// Stand-in for IAIK's iaik.security.ecc.math.ecgroup.ECPoint: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue); wraps Bouncy Castle's ECPoint.
package iaik.security.ecc.math.ecgroup;

public class ECPoint {
  private final EllipticCurve curve;
  final org.bouncycastle.math.ec.ECPoint bc;

  ECPoint(EllipticCurve curve, org.bouncycastle.math.ec.ECPoint bc) {
    this.curve = curve;
    this.bc = bc.normalize();
  }

  public EllipticCurve getCurve() { return curve; }

  public boolean isInfinity() { return bc.isInfinity(); }

  public AffineCoordinate getCoordinates() {
    return new AffineCoordinate(curve.getField().newElement(bc.getAffineXCoord().toBigInteger()),
        curve.getField().newElement(bc.getAffineYCoord().toBigInteger()));
  }

  /** The Bouncy Castle point (for encoding keys). */
  public org.bouncycastle.math.ec.ECPoint toBouncyCastle() { return bc; }
}
