package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class for signature engines that perform the operation on a PKCS#11
 * token, or delegate it to a software engine if the key is not a PKCS#11 key.
 */
public abstract class PKCS11Signature extends SignatureSpi implements PKCS11EngineClass {

  /**
   * Operation Descriptor: sign operation.
   */
  protected final static int SIGN = 1;

  /**
   * Operation Descriptor: verify operation.
   */
  protected final static int VERIFY = 2;

  /**
   * The session for the PKCS#11 operation.
   */
  protected Session session_;
  
  /**
   * The TokenManager of the currently used token.
   */
  protected TokenManager tokenManager_;
  
  /**
   * The public key for the currently initialized verification.
   * Can be null if none is currently initialized or the instance is not
   * used for verifications.
   */
  protected IAIKPKCS11PublicKey publicKey_;

  /**
   * The private key for the currently initialized signature operation.
   * Can be null if none is currently initialized or the instance is not
   * used for signature generation.
   */
  protected IAIKPKCS11PrivateKey privateKey_;
  
  /**
   * Describes the current operation state of this instance. Is either 
   * {@link #SIGN} or {@link #VERIFY}. 
   */
  protected int operationState_;
  
  /**
   * Flag to indicate whether engineInitSign or engineInitVerify have
   * been called.
   */
  protected boolean initialized_;

  /**
   * Flag to indicate whether an operation is initialized on the underlying
   * PKCS#11 token.
   */
  protected boolean pkcs11OperationInitialized_; 

  /**
   * Variable that is set to <code>true</code> iff the private or public 
   * key used in last <code>initSign</code> or <code>initVerify</code> 
   * is <em>not</em> a PKCS#11 key but a software key.
   */
  protected boolean currentKeyIsSoftwareKey_;
  
  /**
   * If key is not a PKCS#11 key but a software key, then we delegate the
   * signing operations to a software signature object.
   */
  protected Signature softwareDelegate_;
  
  /**
   * The mechanisms used by this instance when an operation is initialized.
   */
  protected Mechanism[] usedMechanisms_;
  
  /**
   * The mechanism features used by this instance when an operation is
   * initialized.
   */
  protected MechanismInfo[][] usedMechanismInfos_;
  
  protected PKCS11Signature() { }
  
  /**
   * Finalize the PKCS#11 operation.
   */
  protected void finalizePkcs11Operation() {
    // The branch depends on the flag. A caller that clears the flag first, as pkcs11Sign and
    // pkcs11Verify do after a finished operation, gets disposeSession instead of closeSession.
    // Both branches drop session_, so the next operation needs a new session. tokenManager_ must
    // be non-null here.
    if (this.pkcs11OperationInitialized_){
      this.pkcs11OperationInitialized_ = false;
      this.tokenManager_.closeSession(this.session_);
      this.session_ = null;
    } else {
      this.tokenManager_.disposeSession(this.session_);
      this.session_ = null;
    }
  }
  
  /**
   * Initializes the PKCS#11 operation. Initializes the session such that the
   * user is logged on and it inits the PKCS#11 operation according to the
   * current operation state.
   * 
   * @exception  InvalidKeyException
   *     Is thrown is the operation cannot be initialized with the current
   *     key. 
   */
  protected void initializePkcs11Operation() throws InvalidKeyException {
    // A session with a logged-in user must exist before signInit or verifyInit, so the session is
    // set up first.
    this.initializeSession();
    
    try {    
      // Any state other than SIGN takes the verify path. privateKey_ or publicKey_ must already be
      // set by pkcs11InitSign or pkcs11InitVerify.
      if (this.operationState_ == SIGN) {
        session_.signInit(this.getMechanism(), this.privateKey_.getKeyObject());
      } else {
        session_.verifyInit(this.getMechanism(), this.publicKey_.getKeyObject());
      }
      // The flag is set only after the token accepted the init. If init throws, it stays false and
      // the session stays held in session_.
      this.pkcs11OperationInitialized_ = true;
    } catch (TokenException ex) {
      // could not initialize on token
      throw new InvalidKeyException(ex.toString());
    } 
  }
  
  /**
   *  Initializes the "session_" of this instance if it is null. Moreover,
   *  this method assures that the user of the PKCS#11 token is properly
   *  logged in.
   */
  protected void initializeSession() {
    try {
      // An existing session is reused; a new one is requested only when none is held.
      if (this.session_ == null){
        this.session_ = this.tokenManager_.getSession(false);
      }
      
      // if user is not logged on then login.
      tokenManager_.makeAuthorizedSession(this.session_, null);
    } catch (TokenException ex) {
      // session couldn't be opened or user not logged in
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }
  
  /**
   * Initialize the delegate signature engine. This is needed when
   * the signature object is initialized for signing with non-IAIK-PKCS11
   * private keys or verifying with non-IAIK-PKCS11
   * public keys.
   */
  protected void initializeSoftwareDelegate (){
    DelegateProvider prov;
    
    // tokenManager_ is null until a PKCS#11 key has been used with this instance. In that case the
    // global delegate provider is taken.
    if (this.tokenManager_ != null){
      prov = this.tokenManager_.getProvider().getDelegateProvider();
    } else{
      prov = IAIKPkcs11.getGlobalDelegateProvider();
    }
    
    String algorithmName = getAlgorithmName();
    this.softwareDelegate_ = prov.getSignature(algorithmName);
    
    // A provider without this algorithm gives null, which is turned into an exception here rather
    // than failing later on first use.
    if (this.softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate signature engine for " 
          + algorithmName);
    }
  }

  /**
   * Returns a human readable name of the algorithm, for instance "RSA" for 
   * RSA signatures. 
   * 
   * <p>Must not be <code>null</code>!
   * 
   * @return  a human readable name of the algorithm for every signature 
   *          instance.
   */
  protected abstract String getAlgorithmName();

  /**
   * Returns an instance of the mechanism used for this Signature
   * object.
   * 
   * @return  the mechanism used for this instance. May not be
   *          <code>null</code>!
   */
  protected abstract Mechanism getMechanism();

  /**
   * Gets the value of the parameter with the specified name, either from the
   * software delegate or from the PKCS#11 implementation.
   *
   * @param    param the name of the parameter
   * @return   the parameter value
   */
  protected Object engineGetParameter(String param) {
    // The routing follows the key from the last init. Before any init the flag is false, so the
    // call reaches pkcs11GetParameter, which throws unless a subclass overrides it.
    if (this.currentKeyIsSoftwareKey_) {
      // The global switch is read again on every call, so turning delegation off after a software
      // init makes later calls fail.
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this " +
        		"provider, but software delegation is disabled.");
      }
      
      // swDelegate is the current software delegate
      return this.softwareDelegate_.getParameter(param);
    }
    
    // otherwise call native PKCS#11 implementation  
    return pkcs11GetParameter(param);
  }

  /**
   * Prepares this Signature object for signing with the given
   * <code>privateKey</code>.
   *
   * @param privateKey the <code>PrivateKey</code> used for signing
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    // see if user wants to handle this key in his special way
	privateKey = IAIKPkcs11.getGlobalKeyHandler().handleSignatureKey(getAlgorithmName(), privateKey);
    
    // The instanceof test applies to the key returned by the key handler, which may differ from
    // the key passed in. A PKCS#11 key that is not an IAIKPKCS11PrivateKey is rejected inside
    // pkcs11InitSign.
    if (privateKey instanceof IAIKPKCS11Key) {
      pkcs11InitSign(privateKey);
      // The flag changes only after pkcs11InitSign returned. If that init throws, the flag keeps
      // its value from the previous init.
      this.currentKeyIsSoftwareKey_ = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
      
      // The delegate is created once and reused for every later software-key init of this
      // instance.
      if (this.softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      this.softwareDelegate_.initSign(privateKey);
      this.currentKeyIsSoftwareKey_ = true;
    }
  }

  /**
   * Prepares this Signature object for verification with the given
   * <code>publicKey</code>.
   *
   * @param publicKey the <code>PublicKey</code> used for verification
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    // see if user wants to handle this key in his special way
	publicKey = IAIKPkcs11.getGlobalKeyHandler().handleVerificationKey(getAlgorithmName(), publicKey);
    
    // As in engineInitSign, the handler's result decides between the token and the software
    // delegate.
    if (publicKey instanceof IAIKPKCS11Key) {
      pkcs11InitVerify(publicKey);
      this.currentKeyIsSoftwareKey_ = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
      
      // Sign and verify share one lazily created delegate.
      if (this.softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      this.softwareDelegate_.initVerify(publicKey);
      this.currentKeyIsSoftwareKey_ = true;
    }
  }

  /**
   * Sets the parameter <code>param</code> with the specified parameter value.
   * (see {@link #engineGetParameter engineGetParameter}).
   * 
   * @param    param the parameter
   *
   * @param    value the parameter value
   *                                  
   */
  protected void engineSetParameter(String param, Object value) {
    // The parameter goes to whichever engine the last init selected.
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
      
      // swDelegate is the current software delegate
      this.softwareDelegate_.setParameter(param, value);
    } else {
      // otherwise call native PKCS#11 implementation  
      pkcs11SetParameter(param, value);
    }
    
  }

  /**
   * Sets the parameter <code>param</code> with the specified parameter value.
   * (see {@link #engineGetParameter engineGetParameter}).
   * 
   * @param   param the parameter set for this instance. See concrete 
   *                implementation for a list of valid parameter.
   *                
   * @throws InvalidAlgorithmParameterException
   *                if set-operation is not or could not be succesfully
   *                performed on underlying PKCS#11 token, or the 
   *                parameter is unsupported/not understood by the
   *                underlying implementation. 
   * 
   * @see Signature#setParameter(AlgorithmParameterSpec)
   * @see Signature#setParameter(String, Object)
   * @see SignatureSpi#engineSetParameter(String, Object)
   *                                  
   */
  protected void engineSetParameter(AlgorithmParameterSpec param)
      throws InvalidAlgorithmParameterException {
    // The spec goes to whichever engine the last init selected. The default PKCS#11 path throws
    // UnsupportedOperationException.
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
      
      // swDelegate is the current software delegate
      this.softwareDelegate_.setParameter(param);
    } else {
      // otherwise call native PKCS#11 implementation  
      pkcs11SetParameter(param);
    }
  }

  /**
   * Finishes this signature operation and returns the resulting signature as a byte array.
   * 
   * @return The signature bytes of the signing operation.
   * @exception SignatureException
   *              If this signature object has not been initialized properly
   *              or if this signature algorithm is unable to process the input
   *              data provided.
   */
  protected byte[] engineSign() throws SignatureException {
    // The software path returns the delegate's result unchanged. It bypasses the state checks in
    // pkcs11Sign.
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
      
      // swDelegate is the current software delegate
      return this.softwareDelegate_.sign();
    }
    
    // otherwise call native PKCS#11 implementation  
    return pkcs11Sign();
  }

  /**
   * Updates this signature with the byte to sign.
   * 
   * @param    byteToSign the data input to sign.
   */
  protected void engineUpdate(byte byteToSign) throws SignatureException {
    // A single byte goes either to the delegate or to pkcs11Update, chosen by the last init.
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
      
      // swDelegate is the current software delegate
      this.softwareDelegate_.update(byteToSign);
    } else {
      // otherwise call native PKCS#11 implementation  
      pkcs11Update(byteToSign);
    }  
  }

  /**
   * Updates this signature with the specified data.
   * 
   * @param    data the data input to sign.
   *
   * @param    off the start offset in data.
   *
   * @param    len the number of bytes to user, starting at offset.
   *
   */
  protected void engineUpdate(byte[] data, int off, int len) throws SignatureException {
    // Offset and length checks on the PKCS#11 path happen in pkcs11Update.
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
      
      // swDelegate is the current software delegate
      this.softwareDelegate_.update(data, off, len);
    } else {
      // otherwise call native PKCS#11 implementation  
      pkcs11Update(data, off, len);
    }
  }

  /**
   * Verifies the passed-in <code>signature</code>.
   * 
   * @param    signatureBytes the signature bytes to be verified
   *
   * @return  <code>true</code> if this signature bytes is the actual signature
   *          bytes of the data
   *
   * @exception SignatureException
   *              If this signature object has not been initialized properly
   *              or if this signature algorithm is unable to process the
   *              input data provided.
   */
  protected boolean engineVerify(byte[] signatureBytes) throws SignatureException {
    // Only the PKCS#11 path turns token errors into a false result.
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
      
      // swDelegate is the current software delegate
      return this.softwareDelegate_.verify(signatureBytes);
    }
    
    // otherwise call native PKCS#11 implementation  
    return pkcs11Verify(signatureBytes);
  }

  /**
   * Gets a parameter from the PKCS#11 implementation. Not supported by
   * default.
   */  
  protected Object pkcs11GetParameter(String param) {
    // Subclasses that support parameters override this; the base class supports none.
    throw new UnsupportedOperationException("Method not supported!");
  }
  
  /**
   * Prepares this Signature object for signing on the PKCS#11 token.
   *
   * @param privateKey the <code>PrivateKey</code> used for signing
   * 
   * @exception  InvalidKeyException
   *     Is thrown if the passed in private key is not a PKCS#11
   *     key or it could not be used with this instance of signature object.
   */
  protected void pkcs11InitSign(PrivateKey privateKey) throws InvalidKeyException {
    if (!(privateKey instanceof IAIKPKCS11PrivateKey)) {
      throw new InvalidKeyException("Private key must be of type " +
          "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey!");
    }
    // A session held from the previous init goes back to its own token manager, ending any
    // operation still active on it.
    if (this.session_ != null) {
      this.finalizePkcs11Operation();
    }
    this.privateKey_ = (IAIKPKCS11PrivateKey) privateKey;
    // The instance follows the token of the most recent key, so later sessions come from that
    // key's token manager.
    this.tokenManager_ = this.privateKey_.getTokenManager();
    this.operationState_ = SIGN;
    
    // If this throws, privateKey_, tokenManager_ and operationState_ are already replaced, but
    // initialized_ is left as it was.
    this.initializePkcs11Operation();
    
    // seems as if it is initialized now
    this.initialized_ = true;
  }
  
  /**
   * Prepares this Signature object for verification on the PKCS#11 token.
   * 
   * @param publicKey
   *          the <code>PublicKey</code> used for verification
   * 
   * @exception InvalidKeyException
   *              Is thrown if the passed in public key is not a PKCS#11 key 
   *              or it could not be used with this instance of signature object.
   */
  protected void pkcs11InitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof IAIKPKCS11PublicKey)) {
      throw new InvalidKeyException("Public key must be of type " +
          "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey!");
    }
    if (this.session_ != null) {
      this.finalizePkcs11Operation();
    }
    this.publicKey_ = (IAIKPKCS11PublicKey) publicKey;
    this.tokenManager_ = this.publicKey_.getTokenManager();
    this.operationState_ = VERIFY;
    
    // As in pkcs11InitSign, the key and state are replaced before the token init can fail.
    this.initializePkcs11Operation();
    
    this.initialized_ = true;
  }

  /**
   * Sets the parameter <code>param</code> with the specified parameter value.
   * (see {@link #engineGetParameter engineGetParameter}).
   * 
   * @param    param the parameter
   *
   * @param    value the parameter value
   */  
  protected void pkcs11SetParameter(String param, Object value) {
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * Sets the parameter <code>param</code> with the specified parameter value.
   * (see {@link #engineGetParameter engineGetParameter}). 
   * 
   * @param    param the parameter set for this instance. See concrete 
   *                implementation for a list of valid parameter.
   *                
   * @throws InvalidAlgorithmParameterException
   *                if set-operation is not or could not be succesfully
   *                performed on underlying PKCS#11 token, or the 
   *                parameter is unsupported/not understood by the
   *                underlying implementation. 
   * 
   * @see Signature#setParameter(AlgorithmParameterSpec)
   * @see Signature#setParameter(String, Object)
   * @see SignatureSpi#engineSetParameter(String, Object)
   */
  protected void pkcs11SetParameter(AlgorithmParameterSpec param)
      throws InvalidAlgorithmParameterException {
    throw new UnsupportedOperationException("This method not supported by this class!");
  }

  /**
   * Finishes this signature operation and returns the resulting signature as a byte array.
   * 
   * @return The signature bytes of the signing operation.
   * @exception SignatureException
   *              If this signature object has not been initialized properly
   *              or if this signature algorithm is unable to process the input
   *              data provided.
   */
  protected byte[] pkcs11Sign() throws SignatureException {
    // The state is checked before initialized_. A verify-initialized instance therefore reports
    // the wrong state, not the missing init.
    if (this.operationState_ != SIGN) {
      throw new SignatureException("Signature object not in sign state");
    }
    
    if (!this.initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    
    // After a previous sign the token operation has ended and the session is gone. A sign with no
    // update in between starts a fresh operation over empty data.
    if (!this.pkcs11OperationInitialized_){
      // if last update() or sign() called finalizePkcs11Operation and now
      // it is intended to re-use this instance, then we have to reinit.
      try {
        this.initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        // The session is released before the error is raised, so a failed reinit holds no session.
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 " +
            "signature for next operation: " + ex.toString()); 
      }
    }
    
    byte[] signature = null;
    try {
      signature = this.session_.signFinal();
      // Clearing the flag before the finally block sends finalizePkcs11Operation to
      // disposeSession. If signFinal throws, the flag is still true and the session is closed.
      this.pkcs11OperationInitialized_ = false;
    } catch (TokenException ex) {
      throw new SignatureException(ex.toString());
    } finally {
      // This always runs, so after any sign session_ is null and the next update or sign
      // reinitializes.
      this.finalizePkcs11Operation();      
    }
    
    return signature;
  }

  /**
   * Updates this signature with the byte to sign.
   * 
   * @param    byteToSign the data input to sign.
   */
  protected void pkcs11Update(byte byteToSign) throws SignatureException {
    if (!this.initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    // Wraps the byte into a one-element array so both update forms share one token path.
    pkcs11Update(new byte[] {byteToSign}, 0, 1);
  }

  /**
   * Updates this signature with the specified data.
   * 
   * @param    data the data input to sign.
   *
   * @param    off the start offset in data.
   *
   * @param    len the number of bytes to user, starting at offset.
   *
   */
  protected void pkcs11Update (byte[] data, int off, int len)
      throws SignatureException {
    
    if (!this.initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    
    // Only the upper bound is checked here; a negative off or len fails in System.arraycopy.
    if ((off + len) > data.length) {
      throw new IllegalArgumentException("Arguments must satisfy ((offset + " +
      		"length) <= data.length).");
    }
    
    // The first update after a finished sign or verify starts a new token operation with the same
    // key and state.
    if (!this.pkcs11OperationInitialized_){
      // if last update() or sign() called finalizePkcs11Operation and now
      // it is intended to re-use this instance, then we have to reinit.
      try {
        this.initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 " +
            "signature for next operation: " + ex.toString()); 
      }
    }
    
    // The session update calls take a whole array, so the range is copied out. For example, off 2
    // and len 3 on a 10-byte array passes bytes 2 to 4.
    byte[] dataToSign = new byte[len];
    System.arraycopy(data, off, dataToSign, 0, len);
    
    try {
      if (this.operationState_ == SIGN) {
        this.session_.signUpdate(dataToSign);
      } else if (this.operationState_ == VERIFY){
        this.session_.verifyUpdate(dataToSign);
      } else {
        throw new SignatureException("Signature object in undefined state");
      }      
    } catch (TokenException ex) {
      // After a token error the operation and session are dropped. A further update starts over
      // and loses the data fed so far.
      this.finalizePkcs11Operation();
      throw new SignatureException(ex.toString());
    }
  }

  /**
   * Verifies the passed-in <code>signature</code>.
   * 
   * @param    signatureBytes the signature bytes to be verified
   *
   * @return  <code>true</code> if this signature bytes is the actual signature
   *          bytes of the data
   *
   * @exception SignatureException
   *              If this signature object has not been initialized properly
   *              or if this signature algorithm is unable to process the
   *              input data provided.
   */
  protected boolean pkcs11Verify(byte[] signatureBytes) throws SignatureException {
    // Same check order as pkcs11Sign: the state first, then initialized_.
    if (this.operationState_ != VERIFY) {
      throw new SignatureException("Signature object not in verify state");
    }
    
    if (!this.initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    
    boolean success = false;
    // As in pkcs11Sign, a verify with no update after a finished operation verifies empty data.
    if (!this.pkcs11OperationInitialized_){
      try {
        this.initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 " +
            "signature for next operation: " + ex.toString());
      }
    }
    
    try {
      this.session_.verifyFinal(signatureBytes);
      // Success is set only when verifyFinal returns normally, because a mismatch is reported as
      // an exception.
      success = true;
      this.pkcs11OperationInitialized_ = false;
    } catch (PKCS11Exception ex) {
      // the signature is invalid
      if (ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID){
        success = false;
        this.pkcs11OperationInitialized_ = false;
      } else {
        // any other error during verification is treated as an invalid
        // signature; the operation state flag is left unchanged
        success = false;  
      }
    } catch (TokenException ex) {
      // ditto comment above
      success = false;
    } finally {
      // This always runs, so every verify releases the session whatever the outcome.
      this.finalizePkcs11Operation();
    }
    return success;
  }
  
  // delivers the "cloned" used mechanism
  protected Mechanism[] getUsedMechanisms(){
    if (this.usedMechanisms_ == null){
      // Parameters are cleared on a clone, leaving the object from getMechanism untouched. The
      // result is cached for the instance's lifetime.
      Mechanism mechDef = (Mechanism)this.getMechanism().clone();
      mechDef.setParameters(null);
      this.usedMechanisms_ = new Mechanism[] {mechDef};
    }
    return this.usedMechanisms_;
  }
  
  // delivers the used mechanism features (CKF_SIGN and CKF_VERIFY) for
  // token manager's used mechanisms check.
  protected MechanismInfo[][] getUsedMechanismFeatures(){
    // The feature rows match getUsedMechanisms by index. The single mechanism must support both
    // sign and verify to count as supported.
    if (this.usedMechanismInfos_ == null){
      MechanismInfo signFeature = new MechanismInfo();
      signFeature.setSign(true);
      
      MechanismInfo verifyFeature = new MechanismInfo();
      verifyFeature.setVerify(true);
      
      this.usedMechanismInfos_ = new MechanismInfo[][] {{signFeature, verifyFeature}};
    }
    return this.usedMechanismInfos_;
  }
  
  /** To be overridden by subclasses. Checks whether the mechanism used for
   *  this instance or used for a default PKCS#11 implementation is supported
   *  by the given TokenManager and the token behind it. 
   *  
   *  @param    tokenManager
   *                 The TokenManager that should be checked for mechanism
   *                 support. Should never be null!
   *  @return  <code>true</code> if the mechanism this instance uses for its 
   *           operations is supported by the <code>tokenManager</code>.
   */
  public boolean isSupportedBy(TokenManager tokenManager){
    boolean isSupported = false;
    try {
      // Any token error while checking counts as not supported.
      isSupported = tokenManager.isMechanismFeatureSupported(this.getUsedMechanisms(), this.getUsedMechanismFeatures()); 
    } catch (TokenException ex) { /* do nothing. it's <false> already */ }        
    
    return isSupported;
  }

  protected void finalize() throws Throwable {
    // A session still held when the object is collected is released here. A held session always
    // came from tokenManager_, so tokenManager_ is non-null.
    if (this.session_ != null) { 
      this.finalizePkcs11Operation();
    }
    super.finalize();
  }

}
