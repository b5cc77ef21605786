package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Super class for key generators using the derive key method.
 * 
 */
public abstract class PKCS11KeyDerivation extends PKCS11KeyGenerator {

  /**
   * Generates a shared-key object according to the previously supplied spec.
   * 
   * @return the new shared-key
   */
  protected SecretKey engineGenerateKey() {
    // Derivation has no default spec to fall back on, so generating before init is refused instead
    // of being initialized lazily as in the superclass.
    if (!this.initialized_) {
      throw new IllegalStateException("Key generator (derivator) not initialized!");
    }

    SecretKey secretKey;
    Mechanism mechanism = this.getMechanism();
    // This cast holds because engineInit passes only a PKCS11KeyDerivationSpec on to the
    // superclass.
    PKCS11KeyDerivationSpec keyGenerationSpec_ = (PKCS11KeyDerivationSpec) this.keyGenerationSpec_;
    iaik.pkcs.pkcs11.objects.SecretKey basePKCS11Key = keyGenerationSpec_.getBaseKey();
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = keyGenerationSpec_.getKeyTemplate();
    iaik.pkcs.pkcs11.objects.SecretKey p11SecretKey;

    // The session is released after every derived key, so a second call on the same instance
    // obtains a new one here.
    if (this.pkcs11OperationInitialized_ == false) {
      this.initializePkcs11Operation();
    }

    try {
      p11SecretKey = (iaik.pkcs.pkcs11.objects.SecretKey) this.session_.deriveKey(mechanism, basePKCS11Key, keyTemplate);
      secretKey = IAIKPKCS11SecretKey.create(this.tokenManager_, p11SecretKey);
      if (p11SecretKey.getToken().getBooleanValue() == false) {
        // this key is not a token key, therefore it needs the session to live.
        ((IAIKPKCS11SecretKey) secretKey).setSession(this.session_);
      }
    } catch (TokenException ex) {
      // The session is released on failure too, so a failed derive does not keep it held.
      this.finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    this.finalizePkcs11Operation();
    this.tokenManager_.notifyKeyStores();

    return secretKey;
  }

  /**
   * Not supported by key derivation; always throws an
   * {@link UnsupportedOperationException}.
   * 
   * @param keySize
   *          the key-size of the derived key.
   * @param random
   *          Random generator.
   */
  protected void engineInit(int keySize, SecureRandom random) {
    throw new UnsupportedOperationException("This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  /**
   * Not supported by key derivation; always throws an
   * {@link UnsupportedOperationException}.
   * 
   * @param random
   *          Random generator.
   */
  protected void engineInit(SecureRandom random) {
    throw new UnsupportedOperationException("This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  /**
   * Initializes a shared-key generator object with a
   * PKCS11KeyDerivationSpec object.
   * 
   * @param params
   *          the PKCS11KeyDerivationSpec object that holds all necessary derive parameters.
   * @param random
   *          a secure random source.
   */
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {

    // Null is rejected along with every other spec type; only this spec carries the base key the
    // derive needs.
    if ((params == null) || !(params instanceof PKCS11KeyDerivationSpec)) {
      throw new InvalidAlgorithmParameterException("params must be null or instance of PKCS11KeyDerivationSpec");
    }

    super.engineInit(params, random);
  }

  /**
   * Derivation checks the derive flag instead of the generate flag the superclass uses in
   * isSupportedBy.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (this.usedMechanismInfos_ == null) {
      MechanismInfo mechInfo = new MechanismInfo();
      mechInfo.setDerive(true);
      MechanismInfo[] mechInfos = { mechInfo };
      // Built on the first call and cached; later calls return the same array.
      this.usedMechanismInfos_ = new MechanismInfo[][] { mechInfos };
    }
    return this.usedMechanismInfos_;
  }
}
