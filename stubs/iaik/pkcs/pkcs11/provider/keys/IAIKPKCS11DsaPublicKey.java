// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DsaPublicKey: called members only, written from the callers; a DSA public key on a token.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11DsaPublicKey extends IAIKPKCS11PublicKey {
  protected IAIKPKCS11DsaPublicKey(TokenManager tokenManager, DSAPublicKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PublicKey create(TokenManager tokenManager, DSAPublicKey keyObject) {
    return new IAIKPKCS11DsaPublicKey(tokenManager, keyObject);
  }
}
