/*
 * Represents a public key held on a PKCS#11 token. The factory picks the RSA, DSA or DH subclass
 * from the object class and otherwise creates a plain instance. X.509 encoding is produced through
 * a subclass-supplied KeyFactory.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

/**
 * Implementation class for public keys managed by this IAIK PKCS#11 provider.
 *
 */
public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements java.security.PublicKey {

  protected static final String ENCODING_FORMAT = "X.509";

  /**
   * Volatile so that the double-checked initialization in getEncoded is seen correctly by other
   * threads.
   */
  protected volatile KeyFactory keyFactory_;

  protected IAIKPKCS11PublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PublicKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
    IAIKPKCS11PublicKey key = null;

    if (keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
      key = IAIKPKCS11RsaPublicKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.RSAPublicKey) keyObject);
    } else if (keyObject instanceof iaik.pkcs.pkcs11.objects.DSAPublicKey) {
      key = IAIKPKCS11DsaPublicKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.DSAPublicKey) keyObject);
    } else if (keyObject instanceof iaik.pkcs.pkcs11.objects.DHPublicKey) {
      key = IAIKPKCS11DhPublicKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.DHPublicKey) keyObject);
    } else {
      key = new IAIKPKCS11PublicKey(tokenManager, keyObject);
    }
    return key;
  }

  public byte[] getEncoded() {
    byte[] encodedKey = null;

    // The factory is created on first use; a null result leaves the field null and getEncoded
    // returns null.
    if (keyFactory_ == null) {
      synchronized (this) {
        if (keyFactory_ == null) {
          keyFactory_ = getKeyFactory();
        }
      }
    }

    if (keyFactory_ != null) {
      try {
        X509EncodedKeySpec keySpec = 
            keyFactory_.getKeySpec(this, X509EncodedKeySpec.class);

        encodedKey = keySpec.getEncoded();
      } catch (NonExtractableComponentException ex) {
        encodedKey = null;
      } catch (java.security.spec.InvalidKeySpecException ex) {
        ex.printStackTrace(IAIKPkcs11.errorStream_);
        throw new IAIKPkcs11Exception("Caught unexpected exception: " + ex);
      }
    }

    return encodedKey;
  }

  public String getFormat() {
    return ENCODING_FORMAT;
  }

  /**
   * The base returns null, which disables encoding; key-type subclasses supply a real factory.
   */
  protected KeyFactory getKeyFactory() {
    return null;
  }

}
