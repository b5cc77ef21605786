// Stand-in for IAIK's iaik.security.ecc.parameter.ECCParameterFactory: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue); named curves come from
// Bouncy Castle's ECNamedCurveTable.
package iaik.security.ecc.parameter;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.PrimeField;
import iaik.security.ecc.spec.ECCParameterSpec;
import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public class ECCParameterFactory {
  private static final ECCParameterFactory INSTANCE = new ECCParameterFactory();

  public static ECCParameterFactory getInstance() {
    return INSTANCE;
  }

  /** The named curve with this object identifier, or null when unknown. */
  public ECCParameterSpec getParameterByOID(String oid) {
    X9ECParameters x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(oid));
    if (x9 == null) return null;
    ECCurve c = x9.getCurve();
    ECPoint g = x9.getG().normalize();
    BigInteger s = x9.getSeed() == null ? null : new BigInteger(1, x9.getSeed());
    BigInteger gx = g.getAffineXCoord().toBigInteger(), gy = g.getAffineYCoord().toBigInteger();
    BigInteger a = c.getA().toBigInteger(), b = c.getB().toBigInteger();
    if (ECAlgorithms.isFpCurve(c))
      return new ECCParameterSpec(new PrimeField(c.getField().getCharacteristic()), x9.getH(), x9.getN(), s, a, b, gx, gy, oid);
    int[] exps = ((org.bouncycastle.math.field.PolynomialExtensionField) c.getField()).getMinimalPolynomial().getExponentsPresent();
    BigInteger poly = BigInteger.ZERO;
    for (int e : exps) poly = poly.setBit(e);
    return new ECCParameterSpec(new BinaryField(poly), x9.getH(), x9.getN(), s, a, b, gx, gy, oid);
  }
}
