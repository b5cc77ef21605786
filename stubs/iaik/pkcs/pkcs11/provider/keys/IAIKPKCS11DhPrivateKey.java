// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPrivateKey: called members only, written from the callers; a DH private key on a token.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11DhPrivateKey extends IAIKPKCS11PrivateKey {
  protected IAIKPKCS11DhPrivateKey(TokenManager tokenManager, DHPrivateKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, DHPrivateKey keyObject) {
    return new IAIKPKCS11DhPrivateKey(tokenManager, keyObject);
  }
}
