// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPublicKey: called members only, written from the callers; a DH public key on a token.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11DhPublicKey extends IAIKPKCS11PublicKey {
  protected IAIKPKCS11DhPublicKey(TokenManager tokenManager, DHPublicKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PublicKey create(TokenManager tokenManager, DHPublicKey keyObject) {
    return new IAIKPKCS11DhPublicKey(tokenManager, keyObject);
  }
}
