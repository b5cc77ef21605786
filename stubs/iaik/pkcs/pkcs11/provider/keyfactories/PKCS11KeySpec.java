// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec: called members only, written from the callers; a key spec plus the token and
// extra attributes for the key object made from it.
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import java.security.spec.KeySpec;

public class PKCS11KeySpec extends PKCS11Spec implements KeySpec {
  private final KeySpec keySpec;
  private final iaik.pkcs.pkcs11.objects.Object keyTemplate;

  public PKCS11KeySpec(KeySpec keySpec, TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Object keyTemplate,
      boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    this.keySpec = keySpec;
    this.keyTemplate = keyTemplate;
  }

  public KeySpec getKeySpec() {
    return keySpec;
  }

  public iaik.pkcs.pkcs11.objects.Object getKeyTemplate() {
    return keyTemplate;
  }
}
