// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec: called members only, written from the callers; the templates
// of a key pair to generate on a token.
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import java.security.spec.AlgorithmParameterSpec;

public class PKCS11KeyPairGenerationSpec extends PKCS11Spec {
  private final PublicKey publicKeyTemplate;
  private final PrivateKey privateKeyTemplate;

  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager, PublicKey publicKeyTemplate,
      PrivateKey privateKeyTemplate, boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    this.publicKeyTemplate = publicKeyTemplate;
    this.privateKeyTemplate = privateKeyTemplate;
  }

  public PublicKey getPublicKeyTemplate() {
    return publicKeyTemplate;
  }

  public PrivateKey getPrivateKeyTemplate() {
    return privateKeyTemplate;
  }

  /** The templates carry all parameters, so there is no separate parameter spec. */
  public AlgorithmParameterSpec getAlgorithmParameterSpec() {
    return null;
  }
}
