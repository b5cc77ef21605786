// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyDerivationSpec: called members only, written from the callers; a key generation from a base key.
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class PKCS11KeyDerivationSpec extends PKCS11KeyGenerationSpec {
  private final SecretKey baseKey;

  public PKCS11KeyDerivationSpec(TokenManager tokenManager, SecretKey baseKey, SecretKey keyTemplate,
      boolean useROSession, boolean useUserSession) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    this.baseKey = baseKey;
  }

  public SecretKey getBaseKey() {
    return baseKey;
  }
}
