// Stand-in for IAIK's iaik.security.ecc.interfaces.ECDSAParams: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue).
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;
import java.math.BigInteger;

public interface ECDSAParams {
  /** The base point. */
  ECPoint getG();

  /** The order of the base point. */
  BigInteger getR();

  /** The cofactor, or null. */
  BigInteger getK();

  /** The seed, or null. */
  BigInteger getS();

  /** The named curve's object identifier, or null. */
  String getOID();
}
