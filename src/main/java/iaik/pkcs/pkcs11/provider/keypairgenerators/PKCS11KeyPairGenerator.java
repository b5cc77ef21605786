package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Super class for key-pair generators to create private/public key-pairs.
 * 
 */
public abstract class PKCS11KeyPairGenerator extends KeyPairGeneratorSpi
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
  protected PKCS11KeyPairGenerationSpec keyPairGenerationSpec_;

  /**
   * Whether the engine has been initialized.
   */
  protected boolean initialized_;

  /** Whether the pkcs11 operation has been initialized. */
  protected boolean pkcs11OperationInitialized_;

  /**
   * The mechanisms used by this key generator.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The used mechanism information.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Constructor for this key-pair generator engine class.
   */
  protected PKCS11KeyPairGenerator() {

  }

  /**
   * Create a Java private key from a PKCS#11 private key. May be overridden in case the provider needs an own implementation of a Java private key from PKCS#11.
   * 
   * @param tokenManager
   *          The token manager.
   * @param privateKey
   *          The native object.
   * @return Java private key.
   */
  protected IAIKPKCS11PrivateKey createPkcs11PrivateKey(TokenManager tokenManager, PrivateKey privateKey) {
    return IAIKPKCS11PrivateKey.create(tokenManager, privateKey);
  }

  /**
   * Create a Java public key from a PKCS#11 public key. May be overridden in case the provider needs an own implementation of a Java public key from PKCS#11.
   * 
   * @param tokenManager
   *          The token manager.
   * @param publicKey
   *          The native object.
   * @return Java public key.
   */
  protected IAIKPKCS11PublicKey createPkcs11PublicKey(TokenManager tokenManager, PublicKey publicKey) {
    return IAIKPKCS11PublicKey.create(tokenManager, publicKey);
  }

  /**
   * Create the template to use for the creation of the private key.
   * 
   * @param keyPairGenerationSpec
   *          The key-pair generation spec holding the private-key template.
   * @return The private-key template for key-creation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGenerationSpec) {
    return keyPairGenerationSpec.getPrivateKeyTemplate();
  }

  /**
   * Create the template to use for the creation of the public key.
   * 
   * @param keyPairGenerationSpec
   *          The key-pair generation spec holding the public-key template.
   * @return The public-key template for key-creation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGenerationSpec) {
    return keyPairGenerationSpec.getPublicKeyTemplate();
  }

  /**
   * Finalizer for this class.
   */
  protected void finalize() throws Throwable {
    // Only a session still held, such as one opened by initialize but not yet used by
    // generateKeyPair, is released here.
    if (this.session_ != null) {
      this.tokenManager_.disposeSession(this.session_);
    }
    super.finalize();
  }

  /**
   * Reset the pkcs11 operation. Disposes the session.
   */
  protected void finalizePkcs11Operation() {
    // Clearing the flag makes the next generateKeyPair obtain a new session.
    this.pkcs11OperationInitialized_ = false;
    this.tokenManager_.disposeSession(this.session_);
    this.session_ = null;
  }

  /**
   * Generates a private/public key pair according to the previously supplied spec.
   * 
   * @return the new key pair
   */
  public KeyPair generateKeyPair() {
    Mechanism mechanism;
    if (this.initialized_ == false) {
      // Lazy default init uses key size -1 with the global key handler's template; the random
      // argument is not used.
      this.initialize(-1, null);
    }

    KeyPair keyPair;
    IAIKPKCS11PrivateKey secretKey;
    IAIKPKCS11PublicKey publicKey;
    mechanism = this.getMechanism();
    PrivateKey p11PrivateKey;
    PublicKey p11PublicKey;
    iaik.pkcs.pkcs11.objects.KeyPair p11KeyPair;
    // The templates are built before any session is obtained, so an overriding template hook that
    // throws leaves the session state unchanged.
    iaik.pkcs.pkcs11.objects.Object privateKeyTemplate = this.createPrivateKeyCreationTemplate(this.keyPairGenerationSpec_);
    iaik.pkcs.pkcs11.objects.Object publicKeyTemplate = this.createPublicKeyCreationTemplate(this.keyPairGenerationSpec_);

    // After the first pair the session has been released, so later calls obtain a new session
    // here.
    if (this.pkcs11OperationInitialized_ == false) {
      this.initializePkcs11Operation();
    }

    try {
      // The session call takes the public-key template before the private-key template.
      p11KeyPair = this.session_.generateKeyPair(mechanism, publicKeyTemplate, privateKeyTemplate);
      p11PrivateKey = p11KeyPair.getPrivateKey();
      p11PublicKey = p11KeyPair.getPublicKey();

      secretKey = this.createPkcs11PrivateKey(this.tokenManager_, p11PrivateKey);
      // The token flag is checked for each key separately, since the two templates may set it
      // differently.
      if (p11PrivateKey.getToken().getBooleanValue() == false) {
        // this key is not a token key, therefore it needs the session to live.
        secretKey.setSession(this.session_);
      }
      publicKey = this.createPkcs11PublicKey(this.tokenManager_, p11PublicKey);
      // Same check for the public key; only the keys that are not on the token receive the
      // session.
      if (p11PublicKey.getToken().getBooleanValue() == false) {
        // this key is not a token key, therefore it needs the session to live.
        publicKey.setSession(this.session_);
      }
    } catch (TokenException ex) {
      // The session is released on failure, and no wrapper key is returned.
      this.finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    // The generator drops its session before the pair is assembled; non-token keys were given the
    // session above.
    this.finalizePkcs11Operation();
    keyPair = new KeyPair(publicKey, secretKey);
    // Key stores are notified only after a successful generation.
    this.tokenManager_.notifyKeyStores();
    
    return keyPair;
  }

  /**
   * Get the algorithm name for this key generator.
   * 
   * @return The algorithm name.
   */
  protected abstract String getAlgorithmName();

  /**
   * Create a {@link PKCS11KeyPairGenerationSpec} from the given key-pair template.
   * 
   * @param keyPairTemplate
   *          The template for the key-pair.
   * @return The newly created {@link PKCS11KeyPairGenerationSpec}.
   */
  PKCS11KeyPairGenerationSpec createKeyPairGenerationSpec(iaik.pkcs.pkcs11.objects.KeyPair keyPairTemplate) {
    // Fails fast when no provider instance is available, because the spec needs its token manager.
    IAIKPkcs11 iaikProvider = IAIKPkcs11.getProviderInstance(1);
    if (iaikProvider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }
    // Key pairs default to a read-write session with user login, unlike the read-only default of
    // the secret-key generator.
    return new PKCS11KeyPairGenerationSpec(iaikProvider.getTokenManager(), keyPairTemplate.getPublicKey(), keyPairTemplate.getPrivateKey(), PKCS11Spec.USE_READ_WRITE_SESSION,
        PKCS11Spec.USE_USER_SESSION);
  }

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
      mechInfo.setGenerateKeyPair(true);
      this.usedMechanismInfos_ = new MechanismInfo[][] { { mechInfo } };
    }
    return this.usedMechanismInfos_;
  }

  /**
   * Get the mechanisms for the PKCS#11 operation.
   * 
   * @return The mechanisms for the PKCS#11 operation, without parameters.
   */
  protected Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null) {
      // The clone keeps the mechanism returned by getMechanism unchanged while the parameters are
      // cleared; the copy is used only for the capability check and cached after the first call.
      Mechanism mechanism = (Mechanism) this.getMechanism().clone();
      mechanism.setParameters(null);
      this.usedMechanisms_ = new Mechanism[] { mechanism };
    }
    return this.usedMechanisms_;
  }

  /**
   * Initializes a key-pair generator object.
   * 
   * @param keySize
   *          key-size in bits.
   * @param random
   *          Random generator.
   */
  public void initialize(int keySize, SecureRandom random) {
    iaik.pkcs.pkcs11.objects.KeyPair keyPairTemplate;

    // A keySize of -1, passed by the lazy init in generateKeyPair, asks the global key handler for
    // the default size.
    keyPairTemplate = IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(this.getAlgorithmName(), keySize);
    PKCS11KeyPairGenerationSpec keyPairGenerationSpec = this.createKeyPairGenerationSpec(keyPairTemplate);

    try {
      // KeyPairGeneratorSpi.initialize(int, SecureRandom) declares no checked exception, so a
      // rejection becomes the unchecked InvalidParameterException.
      this.initialize(keyPairGenerationSpec, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidParameterException(ex.toString());
    }
  }

  /**
   * Initializes a key-pair generator object with a KeyPairGenerationSpec object.
   * 
   * @param params
   *          the KeyPairGenerationSpec object that holds all necessary parameters.
   * @param random
   *          a secure random source.
   */
  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {

    // Any other params, including null, are turned into a template by the global key handler and
    // are not passed through validateAlgorithmParameterSpec.
    if ((params == null) || !(params instanceof PKCS11KeyPairGenerationSpec)) {
      this.keyPairGenerationSpec_ = this.createKeyPairGenerationSpec(IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(this.getAlgorithmName(), params));
    } else {
      this.keyPairGenerationSpec_ = (PKCS11KeyPairGenerationSpec) params;
      // The parameter spec carried by a caller's spec must pass the subclass check; the default
      // check rejects anything non-null.
      validateAlgorithmParameterSpec(this.keyPairGenerationSpec_.getAlgorithmParameterSpec());
    }

    this.tokenManager_ = this.keyPairGenerationSpec_.getTokenManager();

    // The session is opened at init, so init already fails when no session or login can be had;
    // initialized_ is set only after this succeeds.
    this.initializePkcs11Operation();

    this.initialized_ = true;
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
      // An existing session is reused, so the first generateKeyPair after init takes over the
      // session opened there.
      if (this.session_ == null) {
        this.session_ = ((this.keyPairGenerationSpec_.isUseROSession()) ? this.tokenManager_.getSession(false)
            : this.tokenManager_
                .getSession(true));
      }

      // Login is requested on every initialization, also when an existing session is reused.
      if (this.keyPairGenerationSpec_.isUseUserSession()) {
        this.tokenManager_.makeAuthorizedSession(this.session_, null);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }

  }

  /** {@inheritDoc}. */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean supported;

    try {
      // Any TokenException while querying the token counts as unsupported.
      supported = tokenManager.isMechanismFeatureSupported(this.getUsedMechanisms(), this.getUsedMechanismFeatures());
    } catch (TokenException ex) {
      supported = false;
    }
    return supported;
  }

  /**
   * Validate an AlgorithmParameterSpec that was supplied together with a {@link iaik.pkcs.pkcs11.objects.Object} template. This default implementation rejects any non-null parameters; sub-classes may override it.
   * 
   * @param algorithmParameterSpec
   *          The AlgorithmParameterSpec to validate.
   * @exception InvalidAlgorithmParameterException
   *              In case the parameters are not accepted.
   */
  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec)
      throws InvalidAlgorithmParameterException {
    // Null means the templates alone define the key pair; any other value is refused here.
    if (algorithmParameterSpec != null) {
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept parameters.");
    }
  }
}
