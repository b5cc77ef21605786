// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerationSpec: called members only, written from the callers; the template of a
// secret key to generate on a token.
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

public class PKCS11KeyGenerationSpec extends PKCS11Spec {
  private final SecretKey keyTemplate;

  public PKCS11KeyGenerationSpec(TokenManager tokenManager, SecretKey keyTemplate, boolean useROSession,
      boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    this.keyTemplate = keyTemplate;
  }

  public SecretKey getKeyTemplate() {
    return keyTemplate;
  }
}
