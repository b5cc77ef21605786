// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11RsaPublicKey: called members only, written from the callers; an RSA public key on a token,
// read from its modulus and exponent and X.509-encoded by the JDK's RSA KeyFactory.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;

public class IAIKPKCS11RsaPublicKey extends IAIKPKCS11PublicKey implements java.security.interfaces.RSAPublicKey {
  protected IAIKPKCS11RsaPublicKey(TokenManager tokenManager, RSAPublicKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PublicKey create(TokenManager tokenManager, RSAPublicKey keyObject) {
    return new IAIKPKCS11RsaPublicKey(tokenManager, keyObject);
  }

  public BigInteger getModulus() {
    return new BigInteger(1, ((RSAPublicKey) keyObject_).getModulus().getByteArrayValue());
  }

  public BigInteger getPublicExponent() {
    return new BigInteger(1, ((RSAPublicKey) keyObject_).getPublicExponent().getByteArrayValue());
  }

  protected KeyFactory getKeyFactory() {
    try {
      return KeyFactory.getInstance("RSA");
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }
}
