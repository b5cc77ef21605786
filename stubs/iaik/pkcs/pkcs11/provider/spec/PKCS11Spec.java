// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.spec.PKCS11Spec: called members only, written from the callers; which token and which kind of session an engine uses.
package iaik.pkcs.pkcs11.provider.spec;

import iaik.pkcs.pkcs11.provider.TokenManager;
import java.security.spec.AlgorithmParameterSpec;

public class PKCS11Spec implements AlgorithmParameterSpec {
  public static final boolean USE_READ_ONLY_SESSION = true;
  public static final boolean USE_READ_WRITE_SESSION = false;
  public static final boolean USE_USER_SESSION = true;

  private final TokenManager tokenManager;
  private final boolean useROSession;
  private final boolean useUserSession;

  public PKCS11Spec(TokenManager tokenManager, boolean useROSession, boolean useUserSession) {
    this.tokenManager = tokenManager;
    this.useROSession = useROSession;
    this.useUserSession = useUserSession;
  }

  public TokenManager getTokenManager() {
    return tokenManager;
  }

  public boolean isUseROSession() {
    return useROSession;
  }

  public boolean isUseUserSession() {
    return useUserSession;
  }
}
