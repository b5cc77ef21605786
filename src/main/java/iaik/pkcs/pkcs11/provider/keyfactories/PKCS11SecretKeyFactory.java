package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * The abstract base class of all PKCS11 secret key factories. This class
 * handles session management and delegation of software keys. This class is
 * NOT thread safe!
 * 
 */
public abstract class PKCS11SecretKeyFactory extends SecretKeyFactorySpi
    implements PKCS11EngineClass
{

  /**
   * Holds reference to the token manager used by this engine class.
   */
  protected TokenManager tokenManager_;

  /**
   * The current session that might be kept open once a command completed.
   */
  protected Session session_;

  /**
   * Holds a boolean indicating whether a pkcs11 operation has already been
   * started for this factory. If true, some specific operation has already be
   * performed, but no operation has been finalized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * Holds the current key spec for a PKCS#11 operation. It is used in the
   * initializeSession method to determine the appropriate session.
   */
  protected PKCS11KeySpec pkcs11KeySpec_;

  /**
   * Holds the delegate secret key factory used for software keys.
   */
  protected javax.crypto.SecretKeyFactory softwareDelegate_;

  /**
   * Creates an IAIKPKCS11Key from the given key object.
   */
  protected Key createKey (iaik.pkcs.pkcs11.objects.Object keyTemplate)
      throws InvalidKeySpecException
  {

    // Opens or reuses session_ for pkcs11KeySpec_, so that field must already be set; otherwise
    // this throws IAIKPkcs11Exception before any object is created.
    initializePkcs11Operation ();

    // Holds the key object.
    iaik.pkcs.pkcs11.objects.Key keyObject;
    try {

      // Create key objects for the template.
      keyObject = (iaik.pkcs.pkcs11.objects.Key) session_
          .createObject (keyTemplate);
    }
    catch (TokenException e) {

      // Cleanup.
      finalizePkcs11Operation ();

      // The session is disposed before throwing so that a failed creation does not leave it held
      // by this factory.
      throw new InvalidKeySpecException (
          "The secret key could not be generated using the given key spec: "
              + e.toString ());
    }

    // Create corresponding key objects and return them.
    IAIKPKCS11Key key = IAIKPKCS11Key.create (tokenManager_, keyObject);
    // Objects with TOKEN false are session objects, which PKCS#11 destroys when their session
    // closes, so the key keeps a reference to the session that created it.
    if (!keyObject.getToken ().getBooleanValue ()) {

      // For temporary objects, set the session.
      key.setSession (session_);
    }

    // Cleanup.
    finalizePkcs11Operation ();

    // Notify the keystores about the new key.
    tokenManager_.notifyKeyStores ();

    return key;
  }

  /**
   * Generates a secret key object from the provided key specification.
   * 
   * @param keySpec
   *          The specification (parameters) for the secret key to be created.
   * @return The secret key.
   * @exception java.security.spec.InvalidKeySpecException
   *              If the given key spec could not be proccessed and transformed
   *              to a secret key.
   */
  protected SecretKey engineGenerateSecret (KeySpec keySpec)
      throws InvalidKeySpecException
  {

    // Check whether there is a global key handler that handles this request.
    KeySpec handledKeySpec = IAIKPkcs11.getGlobalKeyHandler ()
        .handleSecretKeyFactoryGenerateSecret (getAlgorithmName (), keySpec);
    SecretKey key;
    // The global key handler may return a different spec than the caller passed. Only a
    // PKCS11KeySpec is handled on the token; anything else, including a plain SecretKeySpec, goes
    // to the software delegate.
    if (handledKeySpec instanceof PKCS11KeySpec) {

      // This is a PKCS11 key spec. Therefore, handle this request.
      key = pkcs11GenerateSecret (handledKeySpec);

    }
    else {

      // No. Therefore, use the delegate engine.

      // Get the delegate engine, update the delegate engine's provider if
      // necessary.
      if (softwareDelegate_ == null) {
        // The delegate is created once and then reused, so a later change of tokenManager_ does
        // not replace it.
        initializeSoftwareDelegate ();
      }
      key = softwareDelegate_.generateSecret (handledKeySpec);
    }

    return key;
  }

  /**
   * Returns a specification (key material and parameters) of the given key in
   * the requested format.
   * 
   * @param key
   *          The key.
   * @param keySpec
   *          The type (class) of the returned key specification.
   * @return A key specification representing the given key.
   * @exception java.security.spec.InvalidKeySpecException
   *              If this factory cannot determine or extract the requested key
   *              spec.
   */
  protected KeySpec engineGetKeySpec (SecretKey key, Class keySpec)
      throws InvalidKeySpecException
  {

    KeySpec spec;
    // No global key handler is consulted here; the dispatch depends only on whether the key is an
    // IAIKPKCS11Key.
    if (key instanceof IAIKPKCS11Key) {

      spec = pkcs11GetKeySpec (key, keySpec);
    }
    else {

      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate ();
      }
      spec = softwareDelegate_.getKeySpec (key, keySpec);
    }

    return spec;
  }

  /**
   * Translates a key object, whose provider may be unknown or potentially
   * unsuitable, into a key object that is suitable for this secret key factory.
   * 
   * @param key
   *          The key to be translated.
   * @return key The translated key.
   * @exception java.security.InvalidKeyException
   *              If the given key cannot be converted into a corresponding key
   *              for use by this secret key factory.
   */
  protected SecretKey engineTranslateKey (SecretKey key)
      throws InvalidKeyException
  {

    // Check whether there is a global key handler that handles this request.
    SecretKey handledKey = IAIKPkcs11.getGlobalKeyHandler ()
        .handleSecretKeyFactoryTranslateKey (getAlgorithmName (), key);
    SecretKey translatedKey;
    // This is the same dispatch as in generation, applied to the key the handler returned rather
    // than to the argument.
    if (handledKey instanceof IAIKPKCS11Key) {

      // This is a PKCS11 key. Therefore, handle this request.
      translatedKey = pkcs11TranslateKey (handledKey);

    }
    else {

      // No. Therefore, use the delegate engine.

      // Get the delegate engine, update the delegate engine's provider if
      // necessary.
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate ();
      }
      translatedKey = softwareDelegate_.translateKey (handledKey);
    }

    return translatedKey;
  }

  /**
   * 
   * This method is called by the garbage collector on this object when garbage
   * collection determines that there are no more references to the object.
   * 
   * This method disposes the session used by this key factory.
   * 
   */
  protected void finalize () throws Throwable
  {
    // session_ is non-null here only if a session was obtained and no finalizePkcs11Operation
    // followed, e.g. when initializeSession failed during authorization.
    if (session_ != null) {
      tokenManager_.disposeSession (this.session_);
    }
    super.finalize ();
  }

  /**
   * Finalizes a PKCS#11 operation. Disposes the used session.
   */
  protected void finalizePkcs11Operation ()
  {
    // Clearing session_ makes the next operation obtain a fresh session through initializeSession.
    pkcs11OperationInitialized_ = false;

    tokenManager_.disposeSession (session_);
    session_ = null;
  }

  /**
   * Returns the name of the algorithm used by this secret key factory.
   * 
   * @return The algorithm name.
   */
  protected abstract String getAlgorithmName ();

  /**
   * Returns the software delegate algorithm. Commonly, this method returns the
   * same string as {@link #getAlgorithmName()}.
   * 
   * @return The software delegate algorithm.
   */
  protected abstract String getSoftwareDelegateAlgorithm ();

  /**
   * Initializes a PKCS#11 operation. Prepares and intialized a session.
   */
  protected void initializePkcs11Operation ()
  {
    // Ensure the used session exists.
    initializeSession ();
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Ensures the used session exists.
   */
  protected void initializeSession ()
  {
    // pkcs11KeySpec_ is set by pkcs11GenerateSecret, so calling this before that is a usage error.
    if (pkcs11KeySpec_ == null) {
      throw new IAIKPkcs11Exception (
          "Key factory is not initialized properly. The key spec is not set appropriately.");
    }

    // The appropriate token manager.
    tokenManager_ = pkcs11KeySpec_.getTokenManager ();

    // Initialize the session, if necessary.
    try {
      // tokenManager_ was just taken from the spec, so the check compares the session against the
      // spec's token. One factory can therefore serve different tokens across calls.
      if (!isSessionAppropriate (this.session_, pkcs11KeySpec_)) {

        // Get a session.
        if (session_ == null) {

          // The ternary picks the read-only getSession variant only when the spec asks for an RO
          // session.
          session_ = (pkcs11KeySpec_.isUseROSession ()) ? tokenManager_
              .getSession (false, true)
              : tokenManager_.getSession (true);
        }

        // Login is applied whenever the spec wants a user session, also to an existing session_
        // that failed the check.
        if (pkcs11KeySpec_.isUseUserSession ()) {
          // Authorize this session for the user.
          tokenManager_.makeAuthorizedSession (this.session_, null);
        }
      }
    }
    catch (TokenException e) {

      // The checked TokenException is wrapped in the unchecked IAIKPkcs11Exception, and only its
      // text is kept.
      throw new IAIKPkcs11Exception (e.toString ());
    }
  }

  /**
   * Initializes the software delegate for this factory.
   */
  protected void initializeSoftwareDelegate ()
  {
    DelegateProvider delegateProvider;

    // tokenManager_ is set only after a PKCS#11 operation has run. Before that, the global
    // delegate provider is used.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider ().getDelegateProvider ();
    }
    else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider ();
    }

    String softwareDelegateAlgorithm = getSoftwareDelegateAlgorithm ();
    softwareDelegate_ = delegateProvider
        .getSecretKeyFactory (softwareDelegateAlgorithm);
    // This failure is unchecked even though the callers declare InvalidKeySpecException or
    // InvalidKeyException.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception (
          "Could not get delegate secret key factory engine for "
              + softwareDelegateAlgorithm); //$NON-NLS-1$
    }
  }

  /**
   * Checks if the provided session can be used to perform a PKCS#11 operation
   * as described by the given KeySpec. This is the case, if the session
   * belongs to the token of the current token manager and already matches the
   * requested capabilities (RW, RO, with user authentification).
   * 
   * @param session
   *          The session.
   * @param keySpec
   *          The key spec describing the requested session type.
   * @return true, if the provided session can be used to perform a PKCS#11
   *         operation.
   */
  protected boolean isSessionAppropriate (Session session, PKCS11KeySpec keySpec)
  {
    boolean isAppropriate = false;

    if ((session != null) && (keySpec != null)) {
      SessionInfo sessionInfo = session.getSessionInfo ();
      Token sessionToken = session.getToken ();
      State sessionState = sessionInfo.getState ();

      // Both the RO and RW user states count as logged in; the public and SO states do not.
      boolean userSession = sessionState.equals (State.RO_USER_FUNCTIONS)
          || sessionState.equals (State.RW_USER_FUNCTIONS);

      // For example, a spec with useROSession false needs isRwSession true, and with
      // useUserSession true the state must be RO_USER_FUNCTIONS or RW_USER_FUNCTIONS. A session on
      // a different token is never reused.
      isAppropriate = sessionToken.equals (tokenManager_.getToken ())
          && (sessionInfo.isRwSession () != keySpec.isUseROSession ())
          && (userSession == keySpec.isUseUserSession ());
    }

    return (isAppropriate);
  }

  /**
   * Return true. This suggests that the given token manager is OK.
   * 
   * @param tokenManager
   *          The token manager to check.
   * @return true by default.
   */
  public boolean isSupportedBy (TokenManager tokenManager)
  {
    // Accepts every token manager.
    return (true);
  }

  /**
   * Does the actual work of generating a secret key by using PKCS#11. The key
   * spec contains all required parameters for the concrete key type.
   * 
   * @param keySpec
   *          The specification (parameters) for the secret key to be created.
   * @return The SecretKey.
   * @exception java.security.spec.InvalidKeySpecException
   *              If the given key spec could not be proccessed and transformed
   *              to a secret key.
   */
  protected abstract SecretKey pkcs11GenerateSecret (KeySpec keySpec)
      throws InvalidKeySpecException;

  /**
   * Does the actual work of returning a specification (key material and
   * parameters) of the given key using the PKCS#11 API in the requested format.
   * 
   * @param key
   *          The key.
   * @param keySpecClass
   *          The specification (class) of the returned key material.
   * @return A key specification containing the key material.
   * @exception java.security.spec.InvalidKeySpecException
   *              If this factory cannot determine or extract the requested key
   *              spec.
   */
  protected abstract KeySpec pkcs11GetKeySpec (SecretKey key,
      Class keySpecClass) throws InvalidKeySpecException;

  /**
   * Does the actual work of translating a key object, whose provider may be
   * unknown or potentially unsuitable, into a key object that is suitable for
   * this secret key factory. This implementation simply returns the given key.
   * 
   * @param key
   *          The key to be translated.
   * @return key The key.
   */
  protected SecretKey pkcs11TranslateKey (SecretKey key)
  {
    return key;
  }

}
