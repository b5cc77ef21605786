// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.TokenKeyStore: called members only, written from the callers; the KeyStore over a TokenKeyStoreSpi.
package iaik.pkcs.pkcs11.provider;

import java.security.KeyStore;

public class TokenKeyStore extends KeyStore {
  private final TokenKeyStoreSpi spi;

  public TokenKeyStore(TokenKeyStoreSpi spi, IAIKPkcs11 provider, String type) {
    super(spi, provider, type);
    this.spi = spi;
  }

  public TokenManager getTokenManager() {
    return spi.getTokenManager();
  }

  /** Logs the user out of the token session the key store uses. */
  public void logout() {
    spi.logoutSession();
  }
}
