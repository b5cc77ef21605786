package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * The base class for all PKCS#11 MAC implementations.
 */
public abstract class PKCS11Mac extends MacSpi implements PKCS11EngineClass {

  /**
   * The session for signing operations.
   */
  protected Session session_;

  /**
   * The token manager.
   */
  protected TokenManager tokenManager_;

  /**
   * The MAC key.
   */
  protected IAIKPKCS11SecretKey key_;

  /**
   * The PKCS#11 object referenced by key_.
   */
  protected SecretKey keyObject_;

  /**
   * True, if the MAC is initialized.
   */
  protected boolean initialized_;

  /**
   * True, if the PKCS#11 operation is open.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * True, if data of the current operation was already passed to the token with signUpdate.
   */
  protected boolean updateUsed_;

  /**
   * The buffer resp. the data for the next PKCS#11 operation.
   */
  protected byte[] buffer_;

  /**
   * True, if the current MAC is used with a software delegate.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * The delegate for software fallback.
   */
  protected Mac softwareDelegate_;

  /**
   * The mechanisms used by the MAC.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * Information about how the mechanisms are used (e.g. <code>[[CAN_SIGN,
   * CAN_VERIFY]]</code>).
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  // Constructors -----------------------------------------------------------

  /*
   * Do not allow public instantiation, because subclasses must configure the MAC
   * correctly.
   */
  protected PKCS11Mac() {
  }

  // Public Methods ---------------------------------------------------------

  /**
   * Checks if the algorithm and the described operations are supported by the
   * specified <code>TokenManager</code>.
   * <p>
   * <b>The Method is not part of the official API!</b>
   * <p>
   * 
   * @param tokenManager
   *          The <code>TokenManager</code> representing the <code>Token</code> on which
   *          these features are desired.
   * @return <code>true</code>, if the algorithm and the operations are supported;
   *         <code>false</code>, if at least one of them is not supported
   * @tokenmanaged
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean success;

    try {
      // A token error while querying support counts as unsupported, so this method never throws
      // TokenException.
      success = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    } catch (TokenException ex) {
      success = false;
    }

    return success;
  }

  // Protected Methods ------------------------------------------------------

  /**
   * Checks, if the class of the specified key is supported by this MAC. This method
   * returns, if the specified key was successfully identified and accepted.
   * 
   * @param keyObject
   *          The specified key to check.
   * @throws InvalidKeyException
   *           If the specified key is not supported by this MAC.
   * @throws NullPointerException
   *           If <code>keyObject</code> is <code>null</code>.
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    // A null key object raises NullPointerException rather than InvalidKeyException.
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof SecretKey)) {
      throw new InvalidKeyException(
          "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
    }
  }

  /**
   * Finishes a multi-part MAC operation (MAC FINAL).
   * 
   * @return The MAC.
   */
  protected byte[] engineDoFinal() {
    byte[] macResult;

    if (currentKeyIsSoftwareKey_) {
      // Delegation is checked on every call, not only at init. If delegation is disabled after a
      // software key was set, later calls fail with the unchecked IAIKPkcs11Exception.
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }

      macResult = softwareDelegate_.doFinal();
    } else {
      macResult = pkcs11DoFinal();
    }

    return macResult;
  }

  /**
   * Returns the MAC length.
   * 
   * @return the MAC length.
   */
  protected int engineGetMacLength() {
    int retVal;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }

      retVal = softwareDelegate_.getMacLength();
    } else {
      retVal = pkcs11GetMacLength();
    }

    return retVal;
  }

  /**
   * Initialises this MAC with a key and algorithm parameter specification.
   * 
   * @param key
   *          the key.
   * @param params
   *          the algorithm parameter specification.
   * 
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameter specification is inappropriate for this
   *              MAC.
   * @exception InvalidKeyException
   *              if the given key is inappropriate for this MAC.
   */
  protected void engineInit(java.security.Key key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    // The global key handler may replace the key, so the type tests below apply to the handled
    // key, not the one passed in.
    key = IAIKPkcs11.getGlobalKeyHandler().handleMacKey(getAlgorithmName(), key);

    if (key instanceof IAIKPKCS11Key) {
      pkcs11Init(key, params);
      // The flag is cleared only after pkcs11Init returns. If pkcs11Init throws, the earlier
      // routing stays in effect.
      currentKeyIsSoftwareKey_ = false;
    } else {

      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }

      // The delegate is created once and reused for later software keys of this instance.
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }

      softwareDelegate_.init(key, params);
      currentKeyIsSoftwareKey_ = true;
    }
  }

  /**
   * Resets this MAC for further use, maintaining the secret key that the MAC was
   * initialized with.
   */
  protected void engineReset() {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }

      softwareDelegate_.reset();
    } else {
      pkcs11Reset();
    }
  }

  /**
   * Method engineUpdate
   * 
   * @param input
   *          the input byte to be processed.
   */
  protected void engineUpdate(byte input) {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }

      softwareDelegate_.update(input);
    } else {
      pkcs11Update(input);
    }
  }

  /**
   * Processes the first <code>len</code> bytes in <code>input</code>, starting at
   * <code>offset</code> inclusive.
   * 
   * @param input
   *          the input buffer.
   * @param offset
   *          the offset in <code>input</code> where the input starts.
   * @param len
   *          the number of bytes to process.
   */
  protected void engineUpdate(byte[] input, int offset, int len) {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }

      softwareDelegate_.update(input, offset, len);
    } else {
      pkcs11Update(input, offset, len);
    }
  }

  /**
   * Called by the garbage collector on an object when garbage collection determines that
   * there are no more references to the object.
   * <p>
   * 
   * @exception Throwable
   *              the <code>Exception</code> raised by this method.
   */
  protected void finalize() throws Throwable {
    // if still open close the operation
    if (session_ != null) {
      // A non-null session_ means a session is still held, with or without an open operation, and
      // it is released here.
      finalizePkcs11Operation();
    }

    super.finalize();
  }

  /**
   * Removes the PKCS#11 operation.
   */
  protected void finalizePkcs11Operation() {
    // Both branches clear the flag and session_. The next update or doFinal therefore fetches a
    // new session and calls signInit again.
    if (pkcs11OperationInitialized_) {
      // operation still open: close the session
      pkcs11OperationInitialized_ = false;
      tokenManager_.closeSession(session_);
      session_ = null;
    } else {
      // no open operation: dispose the session
      pkcs11OperationInitialized_ = false;
      tokenManager_.disposeSession(session_);
      session_ = null;
    }
  }

  /**
   * Returns this MAC's name.
   * 
   * @return this MAC's name.
   */
  protected abstract String getAlgorithmName();

  /**
   * Returns the mechanism of this MAC.
   * 
   * @return the mechanism of this MAC.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Returns the a nested/two-dimensional array of <code>MechanismInfo</code>
   * objects that describes how the mechanisms returned by <code>getUsedMechanisms</code>
   * are used.
   * <p>
   * Example: <code>[[ CAN_SIGN, CAN_VERIFY ]]</code>
   * <p>
   * <b>NOTE</b>: The returned array is cached. This array is only valid for the
   * returned mechanism array!
   * 
   * @return Information about the how the mechanisms are used.
   * @tokenmanaged This method may return a cached array (To improve performance).
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // There is one row per mechanism from getUsedMechanisms, listing the features it needs: here
    // sign and verify for the single MAC mechanism. A subclass returning more mechanisms must
    // override this as well.
    if (usedMechanismInfos_ == null) {
      // one information-object for each mechanism in getUsedMechanisms

      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setSign(true);

      MechanismInfo mechanismInfo2 = new MechanismInfo();
      mechanismInfo2.setVerify(true);

      usedMechanismInfos_ = new MechanismInfo[][] { { mechanismInfo, mechanismInfo2 } };
    }

    return usedMechanismInfos_;
  }

  /**
   * Returns an array containing the <code>Mechanism</code> objects that are used by a
   * <code>PKCS11Mac</code>. The returned mechanisms do not contain parameters. The
   * contained mechanisms are passed to a <code>TokenManager</code>.
   * <p>
   * <b>NOTE</b>: The returned array is cached.
   * 
   * @return The mechanism that are used by this <code>PKCS11Mac</code>. The mechanism
   *         objects do not contain the used parameters!
   * @tokenmanaged This method may return a cached array (To improve performance).
   */
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // Cloned so that clearing the parameters does not alter the mechanism that getMechanism
      // hands to signInit.
      Mechanism macMechanism = (Mechanism) getMechanism().clone();
      macMechanism.setParameters(null);

      usedMechanisms_ = new Mechanism[] { macMechanism };
    }

    return usedMechanisms_;
  }

  /**
   * Initializes this MAC by starting the PKCS#11 operation.
   * 
   * @throws InvalidKeyException
   *           If the PKCS#11 operation cannot be initialized.
   * 
   * @tokenmanaged
   */
  protected void initialize() throws InvalidKeyException {
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    try {
      initializePkcs11Operation();
    } catch (TokenException ex) {
      // Token errors become InvalidKeyException to fit engineInit's throws clause. An
      // IAIKPkcs11Exception from initializeSession passes through unchanged.
      throw new InvalidKeyException(ex.toString());
    }
    initialized_ = true;

    // no data in this operation
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Initializes the PKCS#11 operation.
   * 
   * @throws TokenException
   *           If the PKCS#11 module reports an error.
   * 
   * @tokenmanaged
   */
  protected void initializePkcs11Operation() throws TokenException {
    initializeSession();

    // The flag below is set only after signInit succeeds. A failed signInit leaves it false, so
    // finalizePkcs11Operation disposes the session instead of closing it.
    session_.signInit(getMechanism(), key_.getKeyObject());

    pkcs11OperationInitialized_ = true;
    // no data in this operation
    updateUsed_ = false;
    buffer_ = null;

  }

  /**
   * Initializes the <code>session_</code>-variable. Tries to get the current
   * session-object of the current PKCS#11module. Makes the session authorized for private
   * operations if necessary.
   * 
   * @throws IAIKPkcs11Exception
   *           If the session cannot be retrieved or authorized.
   */
  protected void initializeSession() {
    // Signature requires a session-object.
    tokenManager_ = key_.getTokenManager();
    try {
      // An existing session is reused, but authorization is requested on every call because the
      // session may be fresh or reused.
      if (session_ == null) {
        session_ = tokenManager_.getSession(false);
      }
      tokenManager_.makeAuthorizedSession(session_, null);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initializes the software delegate according to the provider's configuration.
   * 
   * @throws IAIKPkcs11Exception
   *           If the specified algorithm is not supported by the software delegate
   *           provider.
   */
  protected void initializeSoftwareDelegate() {
    DelegateProvider delegateProvider;

    // If a token key was used before, the delegate comes from that token's provider; otherwise it
    // comes from the global delegate provider.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithm = getAlgorithmName();

    softwareDelegate_ = delegateProvider.getMac(algorithm);

    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate MAC engine for " + algorithm);
    }
  }

  /**
   * Processes the specified data using the PKCS#11 mechanism.
   * 
   * @return The MAC.
   * @throws IllegalStateException
   *           If the MAC is not initialized.
   * @throws iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception
   *           If an unexpected PKCS#11 error is encountered while trying to update and
   *           complete the operation.
   * @tokenmanaged
   */
  protected byte[] pkcs11DoFinal() {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialzed");
    }

    // re-initialize PKCS#11 operation if necessary
    if (!pkcs11OperationInitialized_) {
      try {
        // After a completed doFinal the session was released. initialized_ still holds, so a new
        // operation starts with the same key_.
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
      }
    }

    byte[] mac = null;

    try {
      // if only a single update occurred, its data is still cached in buffer_
      if (updateUsed_ || buffer_ == null) {
        mac = session_.signFinal();

        // invalidate operation, now
        pkcs11OperationInitialized_ = false;
      } else {
        mac = session_.sign(buffer_);
      }

    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());

    } finally {
      // finish MAC operation with the token
      finalizePkcs11Operation();
    }

    return mac;
  }

  /**
   * Returns the MAC length according to the used mechanism.
   * <p>
   * 
   * @return The MAC length.
   */
  protected abstract int pkcs11GetMacLength();

  /**
   * Initializes this MAC with a key and algorithm parameter specification.
   * 
   * @param key
   *          the key.
   * @param params
   *          the algorithm parameter specification.
   * 
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameter specification is inappropriate for this
   *              MAC.
   * @exception InvalidKeyException
   *              if the given key is inappropriate for this MAC.
   */
  protected void pkcs11Init(java.security.Key key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    // Rejects IAIKPKCS11Key types other than secret keys that engineInit routed here.
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException(
          "key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }

    key_ = (IAIKPKCS11SecretKey) key;

    keyObject_ = (SecretKey) key_.getKeyObject();

    checkKeyObject(keyObject_);

    // signInit starts right away, so key problems on the token show up at init time.
    initialize();
  }

  /**
   * Resets this MAC for further use, maintaining the secret key that the MAC was
   * initialized with.
   * 
   * @throws iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception
   *           If an unexpected PKCS#11 error is encountered while trying to reinitialize
   *           the operation.
   * @tokenmanaged
   */
  protected void pkcs11Reset() {
    // abort operation if it is still running
    if (session_ != null) {
      // Any running operation is released first, so signInit below starts fresh. Data updated so
      // far is dropped.
      finalizePkcs11Operation();
    }

    try {
      initializePkcs11Operation();
    } catch (TokenException ex) {
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 MAC: " + ex.toString());
    }
    initialized_ = true;

    // no data in this operation
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Caches a single byte until an explicit <code>doFinal()</code> or further
   * <code>update()</code> operation occurs.
   * 
   * @exception iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception
   *              If an unexpected PKCS#11 error is encountered while trying to update the
   *              operation.
   * @tokenmanaged
   */
  protected void pkcs11Update(byte input) {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialized!");
    }

    // re-initialize PKCS#11 operation if necessary
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
      }
    }

    // A single byte goes through the same caching as array input and is held in buffer_ if it is
    // the first data of the operation.
    byte[] updateBuffer = new byte[1];
    updateBuffer[0] = input;

    // The first data of an operation is only cached. A single update followed by doFinal then
    // needs just one sign call.
    if (!updateUsed_ && (buffer_ == null)) {
      buffer_ = updateBuffer;
      return;
    }

    try {
      // A cached first chunk must reach the token before the new data to keep the input order.
      if (buffer_ != null) {
        session_.signUpdate(buffer_);
        buffer_ = null;
      }
      session_.signUpdate(updateBuffer);

      // Set only after both transfers succeed. From then on, doFinal must use signFinal.
      updateUsed_ = true;

    } catch (TokenException ex) {
      // On failure the session is released and data already sent is lost. initialized_ stays true,
      // so the next update starts a new operation.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error updating digest: " + ex);
    }

  }

  /**
   * Updates this MAC using the specified data.
   * 
   * @param input
   *          The data to be added to this MAC.
   * @param inputOffset
   *          The offset of the first byte to be used.
   * @param inputLength
   *          The length of the data in bytes.
   * @throws iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception
   *           If an unexpected PKCS#11 error is encountered while trying to update and
   *           complete the operation.
   * @tokenmanaged
   */
  protected void pkcs11Update(byte[] input, int inputOffset, int inputLength) {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialized!");
    }
    if (input == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if ((inputOffset + inputLength) > input.length) {
      throw new IllegalArgumentException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    }

    // re-initialize PKCS#11 operation if necessary
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
      }
    }

    byte[] updateBuffer = null;

    // Whole-array input is passed without copying, but a cached first chunk is copied so buffer_
    // never shares the caller's array. A slice is always copied.
    if ((inputOffset == 0) && (inputLength == input.length)) {
      updateBuffer = input;
    } else {
      updateBuffer = new byte[inputLength];
      System.arraycopy(input, inputOffset, updateBuffer, 0, inputLength);
    }

    if (!updateUsed_ && (buffer_ == null)) {
      buffer_ = (updateBuffer == input) ? input.clone() : updateBuffer;
      return;
    }

    try {
      if (buffer_ != null) {
        session_.signUpdate(buffer_);
        buffer_ = null;
      }
      session_.signUpdate(updateBuffer);

      updateUsed_ = true;

    } catch (TokenException ex) {
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error updating MAC: " + ex);
    }

  }

}
