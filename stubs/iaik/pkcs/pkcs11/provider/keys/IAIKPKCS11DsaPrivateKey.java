// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DsaPrivateKey: called members only, written from the callers; a DSA private key on a token.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11DsaPrivateKey extends IAIKPKCS11PrivateKey {
  protected IAIKPKCS11DsaPrivateKey(TokenManager tokenManager, DSAPrivateKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, DSAPrivateKey keyObject) {
    return new IAIKPKCS11DsaPrivateKey(tokenManager, keyObject);
  }
}
