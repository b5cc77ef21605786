// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey: called members only, written from the callers; a JCA secret key held on a token.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11SecretKey extends IAIKPKCS11Key implements javax.crypto.SecretKey {
  protected IAIKPKCS11SecretKey(TokenManager tokenManager, SecretKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11SecretKey create(TokenManager tokenManager, SecretKey keyObject) {
    return new IAIKPKCS11SecretKey(tokenManager, keyObject);
  }
}
