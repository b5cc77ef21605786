// Stand-in for IAIK's iaik.security.ecc.interfaces.ECDSAPublicKey: called members only, written from the caller (ECDSAKeyValueImpl, XML ECDSAKeyValue).
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

public interface ECDSAPublicKey extends java.security.PublicKey {
  ECDSAParams getParameter();

  ECPoint getW();
}
