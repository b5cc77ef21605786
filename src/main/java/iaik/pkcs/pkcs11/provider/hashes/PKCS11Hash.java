package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.MessageDigest;

/**
 * Abstract base class for all PKCS11Hash types. A PKCS11Hash can make
 * use of a PKCS #11 digest operation, if the underlying token
 * supports the digest feature for the specific hash mechanism.
 * If this is not the case, the PKCS11Hash will delegate to a
 * software digest engine, provided by another JCA/JCE provider.
 */
public abstract class PKCS11Hash extends MessageDigest implements
                                                       PKCS11EngineClass {

  /**
   * The underlying {@link TokenManager}.
   */
  protected TokenManager tokenManager_;


  /**
   * The session used for digest operations.
   */
  protected Session session_;


  /**
   * The length of the hash value of this digest operation.
   */
  protected int hashValueLength_;


  /**
   * The mechanism representing this type of digest operation.
   */
  protected Mechanism mechanism_;


  /**
   * The mechanism array used by this digest (used in feature detection).
   */
  protected Mechanism[] usedMechanisms_;


  /**
   * Needed MechanismInfo array used in feature detection.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Flag indicating, if this MessageDigest is already initialized.
   */
  protected boolean initialized_;


  /**
   * Flag indicating, if a PKCS #11 digest operation has been initialized.
   */
  protected boolean pkcs11OperationInitialized_;


  /**
   * Flag indicating, if this class uses a software delegate instead
   * of a PKCS #11 token. This is the case, if the current PKCS #11
   * token does not support the given mechanism.
   */
  protected boolean useSoftwareDelegate_;


  /**
   * The software delegate message digest engine.
   */
  protected MessageDigest softwareDelegate_;


  /**
   * Constructor taking the algorithm.
   *
   * @param algorithm This digest's algorithm name.
   * @param hashValueLength The number of bytes in the hash value of this
   *        digest.
   * @param mechanism The Mechanism to be used in the used instance.
   */
  protected PKCS11Hash (String algorithm, int hashValueLength,
                        Mechanism mechanism) {
    super (algorithm);

    // A negative length is rejected. Zero is accepted.
    if (hashValueLength < 0) {
      throw new NullPointerException ("Argument \"hashValueLength\" must be " +
                                      ">= 0.");

    }

    if (mechanism == null) {
      throw new NullPointerException ("Argument \"mechanism\" must not " +
                                      "be null.");

    }
    this.hashValueLength_ = hashValueLength;
    this.mechanism_ = mechanism;
  }


  /**
   * {@inheritDoc}
   */
  protected byte[] engineDigest () {
    if (!this.initialized_)
      this.initialize();
    byte[] toReturn = null;

    if (this.useSoftwareDelegate_) {
      // use delegate

      toReturn = this.softwareDelegate_.digest();


    } else {
      // use token
      try {
        if (!this.pkcs11OperationInitialized_)
          this.initializePkcs11Operation ();
        toReturn = this.session_.digestFinal ();
        // Clearing the flag first stops finalizePkcs11Operation in the finally block from calling
        // digestFinal a second time on an operation that has already ended.
        this.pkcs11OperationInitialized_ = false;
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception ("Error updating digest: " + ex);
      } finally {
        // The session is released after every digest, whether or not it succeeded. The next update
        // sees pkcs11OperationInitialized_ as false and opens a fresh session and operation.
        this.finalizePkcs11Operation ();
      }
    }
    return toReturn;
  }


  /**
   * {@inheritDoc}
   */
  protected int  engineGetDigestLength () {
    // Before initialization useSoftwareDelegate_ is false, so the constructor's length is
    // returned.
    return this.useSoftwareDelegate_ ?
      this.softwareDelegate_.getDigestLength () :
      this.hashValueLength_;
  }


  /**
   * {@inheritDoc}
   */
  protected void engineReset () {
    if (this.useSoftwareDelegate_) {
      // use delegate
      if (!this.initialized_)
        this.initialize();

      this.softwareDelegate_.reset ();


    } else {
      // use token
      if (!this.initialized_)
        this.initialize();

      else {
        // already initialized, finalize old operation and reinitialize
        // next operation
        this.finalizePkcs11Operation ();
        // start according PKCS #11 digest operation
        try {
          this.initializePkcs11Operation ();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception ("Error initializing the PKCS#11 " +
                                          "digest: " + ex.toString());
        }
      }
    }
  }


  /**
   * {@inheritDoc}
   */
  protected void engineUpdate (byte input) {
    if (!this.initialized_)
      this.initialize();

    if (this.useSoftwareDelegate_) {
      // use delegate

      this.softwareDelegate_.update (input);


    } else {
      // use token

      if (!this.pkcs11OperationInitialized_)
        // the last digest already has been fetched,
        // reinitialize this object for next digest operation
        try {
          this.initializePkcs11Operation ();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 " +
                                          "hash for next operation: " +
                                         ex.toString());
        }

      // The single byte is wrapped in a one-element array because digestUpdate takes an array.
      byte[] input_ = new byte[1];
      input_[0] = input;
      try {
        this.session_.digestUpdate (input_);
      } catch (TokenException ex) {
        // On failure, the operation is ended and the session released. The next update starts a
        // new digest and loses the data fed so far.
        this.finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Error updating digest: " + ex);
      }
    }
  }


  /**
   * {@inheritDoc}
   */
  protected void engineUpdate (byte[] input,
                              int inputOffset,
                              int inputLength) {
    // check parameters
    if (input == null)
      throw new NullPointerException ("Argument \"data\" must not be null.");

    // Only the upper bound is checked here. A zero length is accepted.
    if ((inputOffset + inputLength) > input.length)
      throw new IllegalArgumentException ("Arguments must satisfy " +
                                          "((offset + length) <= data.length).");

    if (!this.initialized_)
      this.initialize();

    if (this.useSoftwareDelegate_) {
      // use delegate

      this.softwareDelegate_.update (input, inputOffset, inputLength);

    } else {
      // use token

      if (!this.pkcs11OperationInitialized_)
        // the last digest already has been fetched,
        // reinitialize this object for next digest operation
        try {
          this.initializePkcs11Operation ();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 " +
                                          "hash for next operation: " +
                                         ex.toString());
        }
      byte[] input_ = null;
      // digestUpdate takes a whole array, so a slice must be copied. For example, offset 2 and
      // length 3 in a 10-byte array give a 3-byte copy of input[2..4].
      if (inputLength == input.length && inputOffset == 0)
        // the whole array is used, no copy needed
        input_ = input;
      else {
        input_ = new byte[inputLength];
        System.arraycopy (input, inputOffset, input_, 0, inputLength);
      }
      try {
        this.session_.digestUpdate (input_);
      } catch (TokenException ex) {
        this.finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Error updating digest: " + ex);
      }
    }

  }


  /**
   * {@inheritDoc}
   */
  protected void finalize () throws Throwable {
    // make sure that every session is closed
    if (this.session_ != null)
      this.finalizePkcs11Operation ();

    super.finalize ();
  }


  /**
   * Finalizes the current PKCS #11 digest operation.
   */
  protected void finalizePkcs11Operation () {
    // Only an open operation is ended. Its result is discarded and any TokenException is ignored,
    // so the session is still released below.
    if (this.pkcs11OperationInitialized_) {
      try {
        this.session_.digestFinal ();
      } catch (TokenException ex) {
      }
    }
    this.pkcs11OperationInitialized_ = false;
    this.tokenManager_.disposeSession (this.session_);
    // Clearing the reference makes initializeSession fetch a new session from the TokenManager
    // next time.
    this.session_ = null;

  }
  /**
   * Retrieves the TokenManager used by this class.
   *
   * @return The TokenManager used by this class.
   */
  public TokenManager getTokenManager () {
    return this.tokenManager_;
  }


  /**
   * Returns an array of MechanismInfos, first dimension has to be the
   * same size like getUsedMechanisms() and the second dimension must contain
   * all features, the specific mechanism needs. The order of the features is
   * insignificant, but each specific feature needs only a field in the array
   *
   * @return Required algorithm features.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures () {
    if (this.usedMechanismInfos_ == null) {
      MechanismInfo mechInfo = new MechanismInfo ();
      mechInfo.setDigest (true);
      // There is one row with one feature, matching the one-element array from getUsedMechanisms:
      // the token must report the digest capability for that mechanism.
      this.usedMechanismInfos_ = new MechanismInfo[][] {{mechInfo}};

    }
    return this.usedMechanismInfos_;
  }


  /**
   * Returns an array of mechanisms, the PKCS #11 algorithm represented by this
   * class uses.
   *
   * @return The array with all mechanisms, used by this class. The return
   *         array has to have at least one element containing
   *         the mechanism for PKCS #11 hash operations.
   */
  protected Mechanism[] getUsedMechanisms () {
    if (this.usedMechanisms_ == null) {
      // The mechanism is cloned and its parameters cleared, so feature detection compares only the
      // mechanism type. mechanism_ itself keeps its parameters for digestInit. The result is
      // cached after the first call.
      Mechanism tmpMech = (Mechanism)this.mechanism_.clone ();
      tmpMech.setParameters (null);
      this.usedMechanisms_ = new Mechanism[] {tmpMech};
    }
    return this.usedMechanisms_;
  }


  /**
   * Initializes this digest. If the token of the provider's TokenManager
   * supports the needed mechanism and digest feature, a PKCS #11 digest
   * operation is started on the token. If not and software delegation is
   * enabled, a message digest from the delegate provider is used instead.
   */
  protected void initialize () {
    // When no TokenManager is set, the provider must be an IAIKPkcs11, otherwise the cast fails.
    // A TokenManager set earlier is kept.
    if (this.tokenManager_ == null)
      this.tokenManager_ = ((IAIKPkcs11)getProvider ()).getTokenManager ();
    try {
      // isSupportedBy returns false on a TokenException, so a token error during detection falls
      // through to software delegation.
      if (this.isSupportedBy (this.tokenManager_)) {
        // token supports the needed mechanism

        // initialize PKCS #11 digest
        this.initializePkcs11Operation ();
        // The mode flags and initialized_ are set only after the chosen path has started without
        // throwing. On failure, the next call tries initialize again.
        this.useSoftwareDelegate_ = false;
      } else if (IAIKPkcs11.isEnableSoftwareDelegation ()) {
        // token does not support the needed mechanism
        // use a software delegate
        this.initializeSoftwareDelegate ();
        this.useSoftwareDelegate_ = true;
      } else {
        throw new IAIKPkcs11Exception ("Software delegation is disabled and " +
                                        "the current token does not " +
                                        "support: " +
                                        this.mechanism_.toString ());
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception ("Error initializing the PKCS#11 " +
                                      "digest: " + ex.toString());
    }

    this.initialized_ = true;
  }


  /**
   * Initializes the PKCS #11 digest operation for the first use.
   */
  protected void initializePkcs11Operation () throws TokenException {
    this.initializeSession ();
    this.session_.digestInit (this.mechanism_);
    this.pkcs11OperationInitialized_ = true;

  }


  /**
   * Initializes the session for the first use.
   */
  protected void initializeSession () throws TokenException {
    // An existing session is reused. Authorization is requested on every call, including for a
    // reused session.
    if (this.session_ == null)
      this.session_ = this.tokenManager_.getSession (false);
    this.tokenManager_.makeAuthorizedSession (this.session_, null);
  }


  /**
   * Initializes the software delegate for the first use.
   */
  protected void initializeSoftwareDelegate () {
    DelegateProvider delProv;
    // When no TokenManager is set, the global delegate provider is used instead of the token's
    // provider.
    if (this.tokenManager_ != null)
      delProv = this.tokenManager_.getProvider ().getDelegateProvider ();
    else
      delProv = IAIKPkcs11.getGlobalDelegateProvider ();

    String digestName = this.getAlgorithm ();
    this.softwareDelegate_ = delProv.getMessageDigest (digestName);
    // A delegate provider without this algorithm makes initialization fail rather than leave a
    // null delegate.
    if (this.softwareDelegate_ == null)
      throw new IAIKPkcs11Exception ("Could not get delegate message digest " +
                                     "engine for " + digestName);
  }


  /**
   * Returns, whether the underlying token supports everything necessary for
   * this algorithm. This includes the mechanism itself and the specific
   * mechanism info features, needed by this algorithm.
   *
   * @param manager The TokenManager to check, whether the underlying token
   *        supports everything this algorithm needs.
   * @return True, if everything is supported, false if not.
   */
  public boolean isSupportedBy (TokenManager manager) {

    boolean toReturn = false;
    try {
      toReturn = manager.isMechanismFeatureSupported (this.getUsedMechanisms (),
          this.getUsedMechanismFeatures ());
    } catch (TokenException ex) {
    }
    return toReturn;
  }
  

  /**
   * Sets the TokenManager used by this class.
   *
   * @param tokenManager The TokenManager used by this class.
   */
  public void setTokenManager (TokenManager tokenManager) {
    if (tokenManager == null)
      throw new NullPointerException ("Argument \"tokenManager\" must not " +
                                      "be null.");
    this.tokenManager_ = tokenManager;

    if (!this.initialized_)
      this.initialize ();
  }
}
