// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11RsaPrivateKey: called members only, written from the callers; an RSA private key on a token
// (its modulus readable, its private parts left on the token). A java.security RSAPrivateKey, as Pkcs11Manager.corresponds
// takes it.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import java.math.BigInteger;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;

public class IAIKPKCS11RsaPrivateKey extends IAIKPKCS11PrivateKey implements java.security.interfaces.RSAPrivateKey {
  protected IAIKPKCS11RsaPrivateKey(TokenManager tokenManager, RSAPrivateKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, RSAPrivateKey keyObject) {
    return new IAIKPKCS11RsaPrivateKey(tokenManager, keyObject);
  }

  public BigInteger getModulus() {
    return new BigInteger(1, ((RSAPrivateKey) keyObject_).getModulus().getByteArrayValue());
  }

  public BigInteger getPrivateExponent() {
    throw new NonExtractableComponentException("The private exponent stays on the token.");
  }
}
