// Stand-in for IAIK's iaik.security.ecc.ecdsa.ECDSAParameter: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue).
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.spec.ECCParameterSpec;
import java.math.BigInteger;

/**
 * Builds the base point from a curve specification, taking a missing cofactor as 1, while the
 * other getters read the specification.
 */
public class ECDSAParameter implements ECDSAParams {
  private final ECCParameterSpec spec;
  private final ECPoint g;

  public ECDSAParameter(ECCParameterSpec spec) throws ECCException {
    this.spec = spec;
    int h = spec.getK() == null ? 1 : spec.getK().intValue();
    g = ECGroupFactory.getInstance().getCurve(spec.getA(), spec.getB(), spec.getR(), h)
        .newPoint(new AffineCoordinate(spec.getGx(), spec.getGy()));
  }

  public ECPoint getG() { return g; }

  public BigInteger getR() { return spec.getR(); }

  public BigInteger getK() { return spec.getK(); }

  public BigInteger getS() { return spec.getS(); }

  public String getOID() { return spec.getOID(); }
}
