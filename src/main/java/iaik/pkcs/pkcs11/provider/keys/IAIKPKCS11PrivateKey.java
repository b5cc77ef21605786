/*
 * Represents a private key held on a PKCS#11 token. The factory picks the RSA, DSA or DH subclass
 * from the object class and otherwise creates a plain instance. Encoding goes through a KeyFactory
 * that subclasses supply, and it yields PKCS#8 bytes.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Implementation class for private keys managed by this IAIK PKCS#11 provider.
 *
 */
public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements java.security.PrivateKey {

  /**
   * Volatile so that the double-checked lazy initialization in getEncoded publishes the factory
   * safely to other threads.
   */
  protected volatile KeyFactory keyFactory_;

  protected IAIKPKCS11PrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PrivateKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
    IAIKPKCS11PrivateKey key = null;

    if (keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey) {
      key = IAIKPKCS11RsaPrivateKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject);
    } else if (keyObject instanceof iaik.pkcs.pkcs11.objects.DSAPrivateKey) {
      key = IAIKPKCS11DsaPrivateKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.DSAPrivateKey) keyObject);
    } else if (keyObject instanceof iaik.pkcs.pkcs11.objects.DHPrivateKey) {
      key = IAIKPKCS11DhPrivateKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.DHPrivateKey) keyObject);
    } else {
      key = new IAIKPKCS11PrivateKey(tokenManager, keyObject);
    }
    return key;
  }

  public byte[] getEncoded() {
    byte[] encodedKey = null;

    // the key factory is created lazily; without one no encoding is available
    if (keyFactory_ == null) {
      synchronized (this) {
        if (keyFactory_ == null) {
          keyFactory_ = getKeyFactory();
        }
      }
    }

    if (keyFactory_ != null) {
      try {
        PKCS8EncodedKeySpec keySpec = 
            keyFactory_.getKeySpec(this, PKCS8EncodedKeySpec.class);
        
        encodedKey = keySpec.getEncoded();
      } catch (NonExtractableComponentException ex) {
        encodedKey = null;
      } catch (Exception ex) {
        ex.printStackTrace(IAIKPkcs11.errorStream_);
        throw new IAIKPkcs11Exception("Caught unexpected exception: " + ex);
      }
    }

    return encodedKey;
  }

  public String getFormat() {
    return "PKCS#8";
  }

  /**
   * Subclasses override this to enable encoding; the base returns null, so getEncoded returns
   * null.
   */
  protected KeyFactory getKeyFactory() {
    return null;
  }

}
