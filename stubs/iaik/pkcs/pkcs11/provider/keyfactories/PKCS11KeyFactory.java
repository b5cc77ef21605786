// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeyFactory: called members only, written from the
// callers; PKCS11KeySpecs and token keys go to the subclass's pkcs11* methods (creating key objects on the token), other
// specs and keys to a software KeyFactory of an installed provider.
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public abstract class PKCS11KeyFactory extends KeyFactorySpi {
  protected PKCS11KeySpec pkcs11KeySpec_;

  protected abstract String getSoftwareDelegateAlgorithm();

  protected abstract PrivateKey pkcs11GeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException;

  protected abstract PublicKey pkcs11GeneratePublic(KeySpec keySpec) throws InvalidKeySpecException;

  protected abstract KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException;

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    return keySpec instanceof PKCS11KeySpec ? pkcs11GeneratePrivate(keySpec) : software().generatePrivate(keySpec);
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    return keySpec instanceof PKCS11KeySpec ? pkcs11GeneratePublic(keySpec) : software().generatePublic(keySpec);
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass) throws InvalidKeySpecException {
    return key instanceof IAIKPKCS11Key ? keySpecClass.cast(pkcs11GetKeySpec(key, keySpecClass))
        : software().getKeySpec(key, keySpecClass);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof IAIKPKCS11Key) {
      return key;
    }
    try {
      return software().translateKey(key);
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

  private KeyFactory software() throws InvalidKeySpecException {
    String algorithm = getSoftwareDelegateAlgorithm();
    for (Provider p : Security.getProviders()) {
      if (!(p instanceof IAIKPkcs11) && p.getService("KeyFactory", algorithm) != null) {
        try {
          return KeyFactory.getInstance(algorithm, p);
        } catch (Exception e) {
          // try the next provider
        }
      }
    }
    throw new InvalidKeySpecException("No software key factory for " + algorithm);
  }

  /** Creates the object on the token of pkcs11KeySpec_; a session object keeps its session. */
  protected Key createKey(GenericTemplate template) throws InvalidKeySpecException {
    TokenManager tokenManager = pkcs11KeySpec_.getTokenManager();
    Session session = tokenManager.getSession(!pkcs11KeySpec_.isUseROSession());
    iaik.pkcs.pkcs11.objects.Key keyObject;
    try {
      if (pkcs11KeySpec_.isUseUserSession()) {
        tokenManager.makeAuthorizedSession(session, null);
      }
      keyObject = (iaik.pkcs.pkcs11.objects.Key) session.createObject(template);
    } catch (TokenException e) {
      tokenManager.disposeSession(session);
      throw new InvalidKeySpecException("The key could not be created: " + e);
    }
    IAIKPKCS11Key key = IAIKPKCS11Key.create(tokenManager, keyObject);
    if (Boolean.TRUE.equals(keyObject.getToken().getBooleanValue())) {
      tokenManager.disposeSession(session);
    } else {
      key.setSession(session);
    }
    tokenManager.notifyKeyStores();
    return key;
  }
}
