package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Super class for key generators to generate symmetric keys.
 * 
 */
public abstract class PKCS11KeyGenerator extends KeyGeneratorSpi
    implements PKCS11EngineClass {

  /**
   * The token manager used.
   */
  protected TokenManager tokenManager_;

  /**
   * The session, which is held by this key generator.
   */
  protected Session session_;

  /**
   * The key-spec for this key generator.
   */
  protected PKCS11KeyGenerationSpec keyGenerationSpec_;

  /**
   * Whether the engine has been initialized.
   */
  protected boolean initialized_;

  /**
   * Whether the pkcs11 operation has been initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * The mechanisms used by this key generator, without parameters.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The used mechanism information.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Generates a secret-key object according to the previously supplied spec.
   * 
   * @return the newly generated secret-key object.
   */
  protected SecretKey engineGenerateKey() {
    // Falls back to the default key size from the global key handler, so generateKey works without
    // an explicit init.
    if (this.initialized_ == false) {
      this.engineInit(-1, null);
    }

    SecretKey secretKey;
    Mechanism mechanism = this.getMechanism();
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = this.keyGenerationSpec_.getKeyTemplate();
    iaik.pkcs.pkcs11.objects.SecretKey p11SecretKey;

    // finalizePkcs11Operation drops the session after every key, so later calls obtain one here;
    // the first call after init reuses the session engineInit opened.
    if (this.pkcs11OperationInitialized_ == false) {
      this.initializePkcs11Operation();
    }

    try {
      p11SecretKey = (iaik.pkcs.pkcs11.objects.SecretKey) this.session_.generateKey(mechanism, keyTemplate);
      secretKey = IAIKPKCS11SecretKey.create(this.tokenManager_, p11SecretKey);
      if (p11SecretKey.getToken().getBooleanValue() == false) {
        // this key is not a token key, therefore it needs the session to live.
        ((IAIKPKCS11SecretKey) secretKey).setSession(this.session_);
      }
    } catch (TokenException ex) {
      // The session is released before rethrowing. The checked TokenException is wrapped unchecked
      // because this SPI method declares none.
      this.finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    // The generator's reference to the session is dropped after each key; only non-token keys were
    // handed the session above.
    this.finalizePkcs11Operation();
    // Key stores are notified only after a successful generation.
    this.tokenManager_.notifyKeyStores();

    return secretKey;
  }

  /**
   * Initializes a secret-key generator object.
   * 
   * @param keySize
   *          key-size in bits.
   * @param random
   *          Random generator.
   */
  protected void engineInit(final int keySize, SecureRandom random) {
    // Fails fast when no provider instance is available, because the default spec needs its token
    // manager.
    IAIKPkcs11 iaikProvider = IAIKPkcs11.getProviderInstance(1);
    if (iaikProvider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }
    // A keySize of -1, passed by engineInit(SecureRandom) and by the lazy init in
    // engineGenerateKey, asks for the default size. The random argument is not used.
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = IAIKPkcs11.getGlobalKeyHandler().getKeyGeneratorTemplate(this.getAlgorithmName(), keySize);
    // The default spec uses a read-only session with user login.
    PKCS11KeyGenerationSpec keyGenerationSpec = new PKCS11KeyGenerationSpec(iaikProvider.getTokenManager(), keyTemplate,
        PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION);
    try {
      // This overload declares no checked exception, so a spec rejection is rethrown unchecked.
      this.engineInit(keyGenerationSpec, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }

  }

  /**
   * Initializes a secret-key generator object with the default key-size.
   * 
   * @param random
   *          Random generator.
   */
  protected void engineInit(SecureRandom random) {
    this.engineInit(-1, random);
  }

  /**
   * Initializes a secret-key generator object with a KeyGenerationSpec object.
   * 
   * @param params
   *          the KeyGenerationSpec object that holds all necessary parameters.
   * @param random
   *          a secure random source.
   */
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {

    IAIKPkcs11 iaikProvider;
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate;

    // Any other params, including null, go to the global key handler to build the template for the
    // default provider's token manager.
    if ((params == null) || !(params instanceof PKCS11KeyGenerationSpec)) {
      iaikProvider = IAIKPkcs11.getProviderInstance(1);

      keyTemplate = IAIKPkcs11.getGlobalKeyHandler().getKeyGeneratorTemplate(this.getAlgorithmName(), params);
      this.keyGenerationSpec_ = new PKCS11KeyGenerationSpec(iaikProvider.getTokenManager(),
                                     keyTemplate, PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION);
    } else {
      this.keyGenerationSpec_ = (PKCS11KeyGenerationSpec) params;
    }

    // A session still held from an earlier init is returned to the token manager it came from.
    if (this.session_ != null) {
      this.finalizePkcs11Operation();
    }

    // The token manager comes from the spec, so a caller-supplied spec decides which token is
    // used.
    this.tokenManager_ = this.keyGenerationSpec_.getTokenManager();

    // The session is opened at init, so init already fails when no session or login can be had;
    // initialized_ is set only after this succeeds.
    this.initializePkcs11Operation();

    this.initialized_ = true;
  }

  /**
   * Finalizer for this class. Releases the session.
   */
  protected void finalize() throws Throwable {
    // Only a session still held, such as one opened by init but never used, is released here.
    if (this.session_ != null) {
      this.tokenManager_.disposeSession(this.session_);
    }
    super.finalize();
  }

  /**
   * Reset the pkcs11 operation.
   */
  protected void finalizePkcs11Operation() {
    // Clearing the flag makes the next generation obtain a new session.
    this.pkcs11OperationInitialized_ = false;
    this.tokenManager_.disposeSession(this.session_);
    this.session_ = null;
  }

  /**
   * Get the algorithm name for this key generator.
   * 
   * @return The algorithm name.
   */
  protected abstract String getAlgorithmName();

  /**
   * Get the mechanism for the PKCS#11 operation.
   * 
   * @return The mechanism for the PKCS#11 operation.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Get the features of the mechanism used by the PKCS#11 operation.
   * 
   * @return The features, specified in {@link MechanismInfo} of the mechanism for the PKCS#11 operation.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (this.usedMechanismInfos_ == null) {
      MechanismInfo mechInfo = new MechanismInfo();
      mechInfo.setGenerate(true);
      this.usedMechanismInfos_ = new MechanismInfo[][] { { mechInfo } };
    }
    return this.usedMechanismInfos_;
  }

  /**
   * Get the mechanisms for the PKCS#11 operation.
   * 
   * @return The mechanisms for the PKCS#11 operation.
   */
  protected Mechanism[] getUsedMechanisms() {
    // This copy has no parameters and is used only for the capability check. Cloning leaves the
    // mechanism returned by getMechanism unchanged. It is cached after the first call.
    if (this.usedMechanisms_ == null) {
      Mechanism mechanism = (Mechanism) this.getMechanism().clone();
      mechanism.setParameters(null);
      this.usedMechanisms_ = new Mechanism[] { mechanism };
    }
    return this.usedMechanisms_;
  }

  /**
   * Initialize this for the PKCS#11 operation. This method should not need to be overridden, only if the operation needs additional handling.
   */
  protected void initializePkcs11Operation() {
    this.initializeSession();
    this.pkcs11OperationInitialized_ = true;
  }

  /**
   * Initialize a session for this. A new session is obtained if there is no session available. If an RO session can be used, a RO session is obtained, otherwise a RW session. If the user needs to be logged in, the token-manager will login automatically.
   */
  protected void initializeSession() {

    try {
      // An existing session is reused, so the first generation takes over the session opened at
      // init.
      if (this.session_ == null) {
        // getSession is passed the inverse of isUseROSession.
        this.session_ = ((this.keyGenerationSpec_.isUseROSession()) ? this.tokenManager_.getSession(false)
            : this.tokenManager_
                .getSession(true));
      }

      if (this.keyGenerationSpec_.isUseUserSession()) {
        // Login is requested on every initialization, also when an existing session is reused.
        this.tokenManager_.makeAuthorizedSession(this.session_, null);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean supported;

    try {
      // Any TokenException while querying the token counts as unsupported instead of propagating.
      supported = tokenManager.isMechanismFeatureSupported(this.getUsedMechanisms(), this.getUsedMechanismFeatures());
    } catch (TokenException ex) {
      supported = false;
    }
    return supported;
  }
}
