/*
 * Runs a JCE key agreement on a PKCS#11 token by deriving a key from the init key and a single
 * peer key, or hands the whole agreement to a software KeyAgreement when the init key is not a
 * token key. engineInit picks the path and records it in currentKeyIsSoftwareKey_, and the phase
 * and generate methods read that flag to route their calls. On the token path, pkcs11Init stores
 * the init key, sets a spec and token manager, and opens a session. pkcs11DoPhase stores the peer
 * key, and the generate methods call deriveKey, which returns either raw value bytes or a wrapped
 * secret key. Subclasses supply the mechanism, the key checks, the algorithm name and the maximum
 * secret length.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BlowfishSecretKey;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.TwofishSecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public abstract class PKCS11KeyAgreement extends KeyAgreementSpi implements PKCS11EngineClass {

  /**
   * Owns the sessions this engine uses. pkcs11Init takes it from the provider or from the spec,
   * and it must be set before any session is opened or disposed.
   */
  protected TokenManager tokenManager_;

  /**
   * The open token session, or null when none is open; finalizePkcs11Operation clears it, and
   * pkcs11GenerateSecret(String) may hand it to the returned key.
   */
  protected Session session_;

  /**
   * Decides the session kind, user login and an optional derive template; pkcs11Init either builds
   * a default spec or uses the caller's spec.
   */
  protected PKCS11KeyAgreementSpec keyAgreementSpec_;

  /**
   * Set to true by pkcs11DoPhase once a peer key has been accepted.
   */
  protected boolean keyAgreementSpecChanged_;

  /**
   * Set only at the end of a successful pkcs11Init; the token-side phase and generate methods
   * throw IllegalStateException while it is false.
   */
  protected boolean initialized_;

  /**
   * True from initializePkcs11Operation until finalizePkcs11Operation runs.
   */
  protected boolean pkcs11OperationInitialized_;

  protected IAIKPKCS11Key initKey_;

  /**
   * The token object of initKey_; deriveKey passes it as the base key, so it is assigned only
   * after checkInitKeyObject accepts it.
   */
  protected Key initKeyObject_;

  /**
   * Peer key from the last phase; createKeyTemplate reads its key object to size generic secrets,
   * so generating before a phase has no peer key to use.
   */
  protected IAIKPKCS11Key phaseKey_;

  /**
   * Routing flag set by engineInit; true sends doPhase and generateSecret calls to
   * softwareDelegate_.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * Created on first software init and reused by later inits of this engine.
   */
  protected KeyAgreement softwareDelegate_;

  protected Mechanism[] usedMechanisms_;

  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Runs after initKey_ is assigned but before initKeyObject_, the session and the spec are
   * replaced; throwing stops init at that point.
   */
  protected abstract void checkInitKeyObject(Key keyObject)
      throws InvalidKeyException;

  /**
   * Runs after phaseKey_ is assigned, so a rejected peer key still stays in phaseKey_.
   */
  protected abstract void checkPhaseKeyObject(Key phaseKey)
      throws InvalidKeyException;

  /**
   * The key handler's result, not argKey, is what reaches either path; on the token path the
   * result is always null, because only one phase is accepted.
   */
  protected java.security.Key engineDoPhase(java.security.Key argKey, boolean argLastPhase)
      throws InvalidKeyException {
    java.security.Key arg = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementPhaseKey(
        getAlgorithmName(), argKey);
    java.security.Key result;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, " +
                "but software delegation is disabled.");
      }
      result = softwareDelegate_.doPhase(arg, argLastPhase);
    } else {
      result = pkcs11DoPhase(arg, argLastPhase);
    }

    return result;
  }

  /**
   * No checked exception is allowed here, so a disabled delegation is reported as the unchecked
   * IAIKPkcs11Exception.
   */
  protected byte[] engineGenerateSecret() {
    byte[] secret;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, " +
                "but software delegation is disabled.");
      }
      secret = softwareDelegate_.generateSecret();
    } else {
      secret = pkcs11GenerateSecret();
    }
    return secret;
  }

  /**
   * Token path returns a wrapped token key typed by argAlgorithm; software path returns whatever
   * the delegate builds.
   */
  protected SecretKey engineGenerateSecret(String argAlgorithm)
      throws InvalidKeyException, NoSuchAlgorithmException {
    SecretKey result;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, " +
                "but software delegation is disabled.");
      }
      result = softwareDelegate_.generateSecret(argAlgorithm);
    } else {
      result = pkcs11GenerateSecret(argAlgorithm);
    }

    return result;
  }

  /**
   * Same routing as the other overloads; the token path copies the derived bytes into the caller's
   * buffer.
   */
  protected int engineGenerateSecret(byte[] argSharedSecret, int argOffset)
      throws ShortBufferException {
    int result;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, " +
                "but software delegation is disabled.");
      }
      result = softwareDelegate_.generateSecret(argSharedSecret, argOffset);
    } else {
      result = pkcs11GenerateSecret(argSharedSecret, argOffset);
    }

    return result;
  }

  /**
   * The handler's result decides the path: a token key goes to pkcs11Init, anything else goes to
   * the software delegate.
   */
  protected void engineInit(java.security.Key argKey, SecureRandom argSecureRandom)
      throws InvalidKeyException {
    java.security.Key arg = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementKey(
        getAlgorithmName(), argKey, null);

    if (arg instanceof IAIKPKCS11Key) {
      pkcs11Init(arg, argSecureRandom);
      // The flag changes only after pkcs11Init returns, so a failed init leaves the previous
      // routing in place.
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, " +
                "but software delegation is disabled.");
      }
      // The delegate is created lazily, so engines used only with token keys never look one up.
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      softwareDelegate_.init(arg, argSecureRandom);
      currentKeyIsSoftwareKey_ = true;
    }
  }

  /**
   * Same routing as the two-argument init, but argParams also goes to the key handler and to the
   * chosen init.
   */
  protected void engineInit(java.security.Key argKey, AlgorithmParameterSpec argParams,
      SecureRandom argSecureRandom)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    java.security.Key arg = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementKey(
        getAlgorithmName(), argKey, argParams);

    if (arg instanceof IAIKPKCS11Key) {
      pkcs11Init(arg, argParams, argSecureRandom);
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, " +
                "but software delegation is disabled.");
      }
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      softwareDelegate_.init(arg, argParams, argSecureRandom);
      currentKeyIsSoftwareKey_ = true;
    }
  }

  /**
   * Returns the VALUE bytes only when the attribute is present and not sensitive; otherwise
   * returns null, even for a key that holds a value.
   */
  protected byte[] extractValue(iaik.pkcs.pkcs11.objects.SecretKey secretKeyObject) {
    if (secretKeyObject == null) {
      throw new NullPointerException(
          "Argument \"secretKeyObject\" must not be null.");
    }

    ByteArrayAttribute ba = (ByteArrayAttribute) secretKeyObject
        .getAttributeTable().get(Attribute.VALUE);
    byte[] result = null;
    if (ba != null && ba.isPresent() && !ba.isSensitive()) {
      result = ba.getByteArrayValue();
    }

    return result;
  }

  /**
   * Returns any open session to the token manager before the object is reclaimed.
   */
  protected void finalize() throws Throwable {
    // first finalize this engine's session if not already finalized
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    // then finalize superclass
    super.finalize();
  }

  /**
   * Clears the flag, returns the session to tokenManager_ and then drops the reference, so no
   * later call reuses a disposed session; tokenManager_ must be non-null here.
   */
  protected void finalizePkcs11Operation() {
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  protected abstract String getAlgorithmName();

  /**
   * Maps names, ignoring case, to typed templates. For example, "aes" gives an AES key of 16 bytes
   * and "CAST3" gives 8 bytes, while null, "" or an unknown name gives a generic secret sized by
   * getMaxSecretLength of the peer key. DES, DESede and IDEA templates set no length.
   */
  iaik.pkcs.pkcs11.objects.SecretKey createKeyTemplate(String argAlgorithm) {
    iaik.pkcs.pkcs11.objects.SecretKey template;

    if (argAlgorithm == null || argAlgorithm.equals("")) {
      template = new GenericSecretKey();
      ((GenericSecretKey) template).getValueLen().setLongValue(
          new Long(getMaxSecretLength(phaseKey_.getKeyObject())));
    } else if (argAlgorithm.equalsIgnoreCase("AES")) {
      template = new AESSecretKey();
      ((AESSecretKey) template).getValueLen().setLongValue(new Long(16));
    } else if (argAlgorithm.equalsIgnoreCase("DESede")) {
      template = new DES3SecretKey();
    } else if (argAlgorithm.equalsIgnoreCase("RC4")) {
      template = new RC4SecretKey();
      ((RC4SecretKey) template).getValueLen().setLongValue(new Long(16));
    } else if (argAlgorithm.equalsIgnoreCase("DES")) {
      template = new DESSecretKey();
    } else if (argAlgorithm.equalsIgnoreCase("IDEA")) {
      template = new IDEASecretKey();
    } else if (argAlgorithm.equalsIgnoreCase("RC2")) {
      template = new RC2SecretKey();
      ((RC2SecretKey) template).getValueLen().setLongValue(new Long(16));
    } else if (argAlgorithm.equalsIgnoreCase("RC5")) {
      template = new RC5SecretKey();
      ((RC5SecretKey) template).getValueLen().setLongValue(new Long(16));
    } else if (argAlgorithm.equalsIgnoreCase("BLOWFISH")) {
      template = new BlowfishSecretKey();
      ((BlowfishSecretKey) template).getValueLen().setLongValue(new Long(16));
    } else if (argAlgorithm.equalsIgnoreCase("TWOFISH")) {
      template = new TwofishSecretKey();
      ((TwofishSecretKey) template).getValueLen().setLongValue(new Long(16));
    } else if (argAlgorithm.equalsIgnoreCase("CAST128")
        || argAlgorithm.equalsIgnoreCase("CAST5")) {
      template = new CAST128SecretKey();
      ((CAST128SecretKey) template).getValueLen().setLongValue(new Long(16));
    } else if (argAlgorithm.equalsIgnoreCase("CAST3")) {
      template = new CAST3SecretKey();
      ((CAST3SecretKey) template).getValueLen().setLongValue(new Long(8));
    } else if (argAlgorithm.equalsIgnoreCase("CAST")) {
      template = new CASTSecretKey();
      ((CASTSecretKey) template).getValueLen().setLongValue(new Long(8));
    } else {
      // An unknown name such as "HmacSHA256" falls through to here, so it needs phaseKey_ to be
      // set as well.
      template = new GenericSecretKey();
      ((GenericSecretKey) template).getValueLen().setLongValue(
          new Long(getMaxSecretLength(phaseKey_.getKeyObject())));
    }

    return template;
  }

  protected abstract int getMaxSecretLength(Key phaseKey);

  protected abstract Mechanism getMechanism();

  /**
   * Builds once and caches one requirement: the single used mechanism must support derive. Its
   * index matches getUsedMechanisms.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setDerive(true);
      usedMechanismInfos_ = new MechanismInfo[][] {{mechanismInfo}};
    }
    return usedMechanismInfos_;
  }

  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // Works on a clone so clearing the parameters leaves the mechanism returned by getMechanism
      // unchanged.
      Mechanism m = (Mechanism) getMechanism().clone();
      m.setParameters(null);
      usedMechanisms_ = new Mechanism[] {m};
    }
    return usedMechanisms_;
  }

  /**
   * Opens or reuses the session, then marks the token operation as live.
   */
  protected void initializePkcs11Operation() {
    initializeSession();
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Keeps an open session. Otherwise it passes false to getSession when the spec asks for
   * read-only and true when it does not. The login step runs for reused sessions too, and token
   * errors are rethrown as unchecked exceptions.
   */
  protected void initializeSession() {
    try {
      if (session_ == null) {
        session_ =
            keyAgreementSpec_.isUseROSession() ? tokenManager_
                .getSession(false) : tokenManager_.getSession(true);
      }
      if (keyAgreementSpec_.isUseUserSession()) {
        tokenManager_.makeAuthorizedSession(session_, null);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Takes the delegate provider from the token manager's provider when one is known, and from the
   * global provider otherwise; a missing engine throws instead of leaving a null delegate.
   */
  protected void initializeSoftwareDelegate() {
    DelegateProvider delegateProvider;
    if (tokenManager_ != null) {
      // the tokenManager_ knows the provider
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algorithmName = getAlgorithmName();
    softwareDelegate_ = delegateProvider.getKeyAgreement(algorithmName);
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception(
          "Could not get delegate key agreement engine for " + algorithmName);
    }
  }

  /**
   * Reports true only when the token confirms derive support for the mechanism; any TokenException
   * counts as unsupported.
   */
  public boolean isSupportedBy(TokenManager argTokenManager) {
    boolean supported;
    try {
      supported =
          argTokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
              getUsedMechanismFeatures());
    } catch (TokenException ex) {
      supported = false;
    }
    return supported;
  }

  /**
   * Token phase: it checks state and key, accepts exactly one final phase, and stores the peer key
   * for the later derive.
   */
  protected java.security.Key pkcs11DoPhase(java.security.Key argKey, boolean argLastPhase)
      throws InvalidKeyException {
    if (!initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    }

    if (argKey == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(argKey instanceof IAIKPKCS11Key)) {
      throw new NullPointerException(
          "Argument \"key\" must be of type IAIKPKCS11Key.");
    }

    // For example, doPhase(key, false) on a token key always ends here; only a single last phase
    // is supported.
    if (!argLastPhase) {
      throw new IllegalStateException("Multiple phases are unsupported");
    }

    phaseKey_ = (IAIKPKCS11Key) argKey;

    checkPhaseKeyObject(phaseKey_.getKeyObject());

    keyAgreementSpecChanged_ = true;
    return null;
  }

  /**
   * A template from the spec is used as it is, ignoring argAlgorithm and argSensitive. Otherwise a
   * session-only, private template is built with the requested sensitivity, and a token error
   * closes the session before being rethrown.
   */
  Key deriveKey(String argAlgorithm, boolean argSensitive) {
    Mechanism dhKeyAgreementMechanism = getMechanism();
    Key keyTemplate = null;
    if (keyAgreementSpec_ != null) {
      keyTemplate = keyAgreementSpec_.getKeyTemplate();
    }
    if (keyTemplate == null) {
      keyTemplate = createKeyTemplate(argAlgorithm);
      ((iaik.pkcs.pkcs11.objects.SecretKey) keyTemplate).getSensitive()
          .setBooleanValue(new Boolean(argSensitive));
      ((iaik.pkcs.pkcs11.objects.SecretKey) keyTemplate).getToken().setBooleanValue(Boolean.FALSE);
      ((iaik.pkcs.pkcs11.objects.SecretKey) keyTemplate).getPrivate().setBooleanValue(Boolean.TRUE);
    }

    try {
      // The mechanism is used with its parameters, unlike the cleared copy used for support
      // checks.
      return session_.deriveKey(dhKeyAgreementMechanism, initKeyObject_,
          keyTemplate);
    } catch (TokenException ex) {
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Derives a non-sensitive key so the token may expose its value. The result is null when the
   * VALUE attribute is absent, not present or still sensitive.
   */
  protected byte[] pkcs11GenerateSecret() {
    if (!initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    }

    Storage derivedKey = deriveKey(null, false);

    // 3. transform result to byte array
    ByteArrayAttribute ba = (ByteArrayAttribute) derivedKey.getAttributeTable()
        .get(Attribute.VALUE);
    byte[] result = null;
    if (ba != null && ba.isPresent() && !ba.isSensitive()) {
      result = ba.getByteArrayValue();
    }

    return result;
  }

  /**
   * Derives a sensitive key of the requested type and wraps it; the value stays on the token.
   */
  protected SecretKey pkcs11GenerateSecret(String argAlgorithm) {
    if (!initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    }

    // 1. perform key derivation
    Storage derivedKey = deriveKey(argAlgorithm, true);

    // 2. transform result to secret key
    IAIKPKCS11SecretKey secretKey;
    if (derivedKey instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      secretKey =
          IAIKPKCS11SecretKey.create(tokenManager_,
              (iaik.pkcs.pkcs11.objects.SecretKey) derivedKey);

      // A session object exists only inside its session, so the session moves to the wrapping key
      // and the engine opens a fresh one for later calls.
      if (!derivedKey.getToken().getBooleanValue()) {
        // the derived key is a session object: hand the session over to the
        // secret key
        secretKey.setSession(session_);
        session_ = null;
        initializePkcs11Operation();
      }

      // notify only when key was generated
      tokenManager_.notifyKeyStores();
    } else {
      // The session is closed before the error is thrown, so a new init is needed afterwards.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(
          "Expected a secret key, key derivation returned key: " + derivedKey);
    }

    return secretKey;
  }

  /**
   * Returns -1 without touching the buffer when no bytes were exposed. Otherwise, for example, a
   * 16-byte secret with a buffer of 20 and an offset of 8 leaves 12 free bytes and throws
   * ShortBufferException.
   */
  protected int pkcs11GenerateSecret(byte[] argSharedSecret, int argOffset)
      throws ShortBufferException {
    // 1. perform key derivation
    byte[] sharedSecret = engineGenerateSecret();

    int result = -1;
    if (sharedSecret != null) {
      result = sharedSecret.length;
      if (argSharedSecret == null) {
        throw new NullPointerException(
            "Argument \"sharedSecret\" must not be null.");
      }
      if (result > argSharedSecret.length - argOffset) {
        throw new ShortBufferException("Buffer too small. Bytes available: " +
            (argSharedSecret.length - argOffset) + ", bytes needed: " + result);
      } else {
        // 3. copy shared secret to byte array
        System.arraycopy(sharedSecret, 0, argSharedSecret, argOffset, result);
      }
    }

    return result;
  }

  /**
   * Init without parameters: the token manager comes from the provider instance returned by
   * getProviderInstance(1), and a default spec is built.
   */
  protected void pkcs11Init(java.security.Key argKey, SecureRandom argSecureRandom)
      throws InvalidKeyException {
    if (argKey == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(argKey instanceof IAIKPKCS11Key)) {
      throw new NullPointerException(
          "Argument \"key\" must be of type IAIKPKCS11Key.");
    }

    // ignore secureRandom

    // 1. Check provider
    IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
    // Fails before any engine state changes if that provider is absent.
    if (provider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }

    // 2. Check key
    initKey_ = (IAIKPKCS11Key) argKey;
    Key keyObject = initKey_.getKeyObject();

    checkInitKeyObject(keyObject);

    initKeyObject_ = keyObject;

    // 3. create default key agreement spec
    if (session_ != null) {
      // Any open session belongs to the previous token manager, so it is returned before
      // tokenManager_ is replaced.
      finalizePkcs11Operation();
    }
    tokenManager_ = provider.getTokenManager();
    // Default spec: no key template, with the read-only and user-session flags taken from
    // PKCS11Spec.
    keyAgreementSpec_ =
        new PKCS11KeyAgreementSpec(tokenManager_, null,
            PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION);

    // 4. initialize PKCS#11 operation
    initializePkcs11Operation();
    // Set last, so the engine stays unusable if any earlier step throws.
    initialized_ = true;
  }

  /**
   * Init with a caller spec, which supplies the token manager, the session options and any key
   * template.
   */
  protected void pkcs11Init(java.security.Key argKey, AlgorithmParameterSpec argParams,
      SecureRandom argSecureRandom)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    if (argKey == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(argKey instanceof IAIKPKCS11Key)) {
      throw new NullPointerException(
          "Argument \"key\" must be of type IAIKPKCS11Key.");
    }

    if (argParams == null || !(argParams instanceof PKCS11KeyAgreementSpec)) {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11KeyAgreementSpec");
    }

    // ignore secureRandom

    // 1. Check key
    initKey_ = (IAIKPKCS11Key) argKey;
    Key keyObject = initKey_.getKeyObject();

    checkInitKeyObject(keyObject);

    initKeyObject_ = keyObject;

    // 2. set key agreement spec
    keyAgreementSpec_ = (PKCS11KeyAgreementSpec) argParams;
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    // Replaced only after the old session is returned to the previous manager.
    tokenManager_ = keyAgreementSpec_.getTokenManager();

    // 3. initialize PKCS#11 operation
    initializePkcs11Operation();
    initialized_ = true;
  }

}
