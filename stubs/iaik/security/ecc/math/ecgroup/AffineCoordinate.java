// Stand-in for IAIK's iaik.security.ecc.math.ecgroup.AffineCoordinate: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue).
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

public class AffineCoordinate {
  private final FieldElement x;
  private final FieldElement y;

  public AffineCoordinate(FieldElement x, FieldElement y) {
    this.x = x;
    this.y = y;
  }

  public FieldElement getX() { return x; }

  public FieldElement getY() { return y; }

  public AffineCoordinate toAffine() { return this; }
}
