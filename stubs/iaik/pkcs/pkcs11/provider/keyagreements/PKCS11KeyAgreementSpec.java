// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreementSpec: called members only, written from the callers; the template of the
// secret key a key agreement makes on a token.
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

public class PKCS11KeyAgreementSpec extends PKCS11Spec {
  private final Key keyTemplate;

  public PKCS11KeyAgreementSpec(TokenManager tokenManager, Key keyTemplate, boolean useROSession,
      boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    this.keyTemplate = keyTemplate;
  }

  public Key getKeyTemplate() {
    return keyTemplate;
  }
}
