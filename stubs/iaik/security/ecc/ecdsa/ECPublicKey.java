// Stand-in for IAIK's iaik.security.ecc.ecdsa.ECPublicKey: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue); its X.509 encoding (named or
// explicit parameters, uncompressed point) is built with Bouncy Castle.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.ECPoint;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Pairs curve parameters with a point and X.509-encodes them: the named curve's OID when one is
 * given, else explicit parameters from the base point, order, cofactor and seed, with points
 * uncompressed.
 */
public class ECPublicKey implements ECDSAPublicKey {
  private final ECDSAParameter params;
  private final ECPoint w;

  public ECPublicKey(ECDSAParameter params, ECPoint w) {
    this.params = params;
    this.w = w;
  }

  public ECDSAParams getParameter() { return params; }

  public ECPoint getW() { return w; }

  public String getAlgorithm() { return "EC"; }

  public String getFormat() { return "X.509"; }

  public byte[] getEncoded() {
    org.bouncycastle.math.ec.ECPoint g = params.getG().toBouncyCastle();
    X962Parameters p = params.getOID() != null ? new X962Parameters(new ASN1ObjectIdentifier(params.getOID()))
        : new X962Parameters(new X9ECParameters(g.getCurve(), new org.bouncycastle.asn1.x9.X9ECPoint(g, false), params.getR(),
            params.getK(), params.getS() == null ? null : org.bouncycastle.util.BigIntegers.asUnsignedByteArray(params.getS())));
    try {
      return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, p),
          w.toBouncyCastle().getEncoded(false)).getEncoded("DER");
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
