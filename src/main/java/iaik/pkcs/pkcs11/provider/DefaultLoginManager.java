package iaik.pkcs.pkcs11.provider;

import iaik.apps.util.passphrase.NewPassphrasePrompt;
import iaik.apps.util.passphrase.PassphrasePrompt;
import iaik.apps.util.passphrase.Util;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * This class is an implementation of {@link LoginManager}. It is intended to be
 * used with the PKCS#11 provider.
 * 
 */
public class DefaultLoginManager implements LoginManager {

  /**
   * Path of the built-in default configuration properties file.
   */
  protected static final String DEFAULT_CONFIGURATION_PROPERTIES =
      "iaik/pkcs/pkcs11/provider/default/DefaultLoginManager.properties";
  
  /**
   * Path of the optional configuration properties file that overrides the
   * built-in defaults.
   */
  protected static final String CONFIGURATION_PROPERTIES =
      "iaik/pkcs/pkcs11/provider/DefaultLoginManager.properties";
  /**
   * Name of the property holding the class name of the passphrase prompt.
   */
  protected static final String DEFAULT_PROMPT_DIALOG = "DEFAULT_PROMPT_DIALOG";
  /**
   * Name of the property holding the class name of the passphrase change prompt.
   */
  protected static final String DEFAULT_CHANGE_DIALOG = "DEFAULT_CHANGE_DIALOG";
  /**
   * Name of the property DEFAULT_NEW_PROMPT_MESSAGE_PREFIX.
   */
  protected static final String DEFAULT_NEW_PROMPT_MESSAGE_PREFIX = "DEFAULT_NEW_PROMPT_MESSAGE_PREFIX";
  /**
   * Name of the property DEFAULT_PROMPT_MESSAGE_PREFIX.
   */
  protected static final String DEFAULT_PROMPT_MESSAGE_PREFIX = "DEFAULT_PROMPT_MESSAGE_PREFIX";
  /**
   * Name of the property WRONG_PIN_WARNING.
   */
  protected static final String WRONG_PIN_WARNING = "WRONG_PIN_WARNING";
  /**
   * Name of the property PIN_FINAL_TRY_WARNING.
   */
  protected static final String PIN_FINAL_TRY_WARNING = "PIN_FINAL_TRY_WARNING";
  /**
   * Key word that is replaced by the number of remaining trials.
   */
  protected static final String KEY_WORD_TRIALS_LEFT = "$(TRIALS_LEFT)";
  /**
   * Key word that is replaced by the token label.
   */
  protected static final String KEY_WORD_TOKEN_LABEL = "$(TOKEN_LABEL)";
  /**
   * Name of the property NUMBER_OF_USER_LOGIN_RETRIES.
   */
  protected static final String NUMBER_OF_USER_LOGIN_RETRIES = "NUMBER_OF_USER_LOGIN_RETRIES";
  /**
   * Name of the property INVALID_NEW_PIN_WARNING.
   */
  protected static final String INVALID_NEW_PIN_WARNING = "INVALID_NEW_PIN_WARNING";
  /**
   * Name of the property NEW_PIN_LENGTH_WARNING.
   */
  protected static final String NEW_PIN_LENGTH_WARNING = "NEW_PIN_LENGTH_WARNING";
  /**
   * Name of the property USE_PROTECTED_AUTHENTICATION_PATH.
   */
  protected static final String USE_PROTECTED_AUTHENTICATION_PATH =
      "USE_PROTECTED_AUTHENTICATION_PATH";
  /**
   * Name of the property FORCE_PROTECTED_AUTHENTICATION_PATH.
   */
  protected static final String FORCE_PROTECTED_AUTHENTICATION_PATH =
      "FORCE_PROTECTED_AUTHENTICATION_PATH";

  /**
   * The properties this login manager uses for its configuration.
   */
  protected Properties properties_;

  /**
   * The line separator string.
   */
  protected static String LINE_SEPARATOR = Constants.LINE_SEPARATOR;

  /**
   * Default configuration default properties
   */
  protected static Properties defaultConfiguration_;

  static {
    InputStream propertiesInputStream;
    try {
      propertiesInputStream = DefaultLoginManager.class.getClassLoader().getResource(
          DEFAULT_CONFIGURATION_PROPERTIES).openStream();
      
      Properties defaultLoginManagerProperties = new Properties();
      try {
        defaultLoginManagerProperties.load(propertiesInputStream);
      } finally {
        propertiesInputStream.close();
      }

      URL resource = IAIKPkcs11.class.getClassLoader().getResource(
          DefaultLoginManager.CONFIGURATION_PROPERTIES);
      if (resource != null) {
        propertiesInputStream = resource.openStream();
        // This chains the built-in file as defaults, so any key missing from the override file
        // still resolves to its built-in value.
        Properties iaikPkcs11Properties = new Properties(defaultLoginManagerProperties);
        try {
          iaikPkcs11Properties.load(propertiesInputStream);
        } finally {
          propertiesInputStream.close();
        }
        defaultConfiguration_ = iaikPkcs11Properties;
      } else defaultConfiguration_ = defaultLoginManagerProperties;
    } catch (IOException ex) {
      // After an IOException, defaultConfiguration_ is null and instances start with no configured
      // defaults. Each getter then uses the literal default passed to getProperty.
      IAIKPkcs11.errorStream_.println("Could not load "
          + "DefaultLoginManager configuration properties.");
      ex.printStackTrace(IAIKPkcs11.errorStream_);
      defaultConfiguration_ = null;
    }    
  }

  /**
   * Constructor
   */
  public DefaultLoginManager() {
    this(null);
  }

  /**
   * Constructor
   * 
   * @param configuration Configuration
   */
  public DefaultLoginManager(Properties configuration) {
    // Keys from the built-in and override files sit in the defaults layer. Entries from the
    // argument are copied into the top layer, so they win. Setters write to the top layer too and
    // never change the shared static defaults.
    properties_ = new Properties(defaultConfiguration_);
    if (configuration != null) properties_.putAll(configuration);
  }

  /**
   * Returns the number of times a user may try to authenticate to
   * the provider. Falls back to 3 if not configured and is at least 1.
   * @return the number of times the user may enter a wrong user PIN
   * when trying to login to the token.
   */
  public int getNumberOfLoginRetries() {
    // A non-numeric value throws NumberFormatException. Values below 1 are raised to 1, so "0" or
    // "-5" both give one attempt.
    return Math.max(Integer.parseInt(
        properties_.getProperty(NUMBER_OF_USER_LOGIN_RETRIES, "3")), 1);
  }

  /**
   * The prompt used when prompting for a new passphrase.
   */
  protected NewPassphrasePrompt passphraseChangePrompt_;


  /**
   * This method returns the user interface that is used by this this
   * provider when it asks the user for a new passphrase.
   * 
   * @return the passphrase change prompt.
   */
  public NewPassphrasePrompt getPassphraseChangePrompt() {
    // The prompt is created on first use from the configured class name, which needs a public
    // no-argument constructor. If that fails, the field stays null, null is returned, and the next
    // call tries again.
    if (passphraseChangePrompt_ == null) {
      String className = properties_.getProperty(DEFAULT_CHANGE_DIALOG,
          "iaik.apps.util.passphrase.NewPassphraseDialog");
      try {
        passphraseChangePrompt_ = (NewPassphrasePrompt) Class.forName(className).newInstance();
      } catch (Exception e) {
        e.printStackTrace(IAIKPkcs11.errorStream_);
      }
    }

    return passphraseChangePrompt_;
  }

  /**
   * The prompt used when prompting for a passphrases.
   */
  protected PassphrasePrompt passphrasePrompt_;

  /**
   * This method returns the user interface that is used by this this
   * provider when it asks the user for a passphrase.
   * 
   * @return the passphrase prompt.
   */
  public PassphrasePrompt getPassphrasePrompt() {
    if (passphrasePrompt_ == null) {
      String className = properties_.getProperty(DEFAULT_PROMPT_DIALOG,
          "iaik.apps.util.passphrase.PassphraseDialog");

      try {
        passphrasePrompt_ = (PassphrasePrompt) Class.forName(className).newInstance();
      } catch (Exception e) {
        e.printStackTrace(IAIKPkcs11.errorStream_);
      }
    }

    return passphrasePrompt_;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.LoginManager#getProperties()
   */
  public Properties getProperties() {
    return properties_;
  }

  /**
   * This method returns <code>true</code> if this provider only uses protected
   * authentication paths which requires the PKCS#11 library to ask the user for
   * the User-PIN.
   * 
   * This property can be set with the
   * {@link #setForceProtectedAuthenticationPath(boolean)} method or via
   * property-file.
   * 
   * @return <code>true</code> if this provider only uses protected
   *         authentication paths, <code>false</code> otherwise.
   * @see #setForceProtectedAuthenticationPath(boolean)
   */
  public boolean isForceProtectedAuthenticationPath() {
    // Only "true", in any letter case, counts. Any other value, including a misspelling, means
    // false.
    return "true".equalsIgnoreCase(properties_.getProperty(
        FORCE_PROTECTED_AUTHENTICATION_PATH, "false"));
  }

  /**
   * This method returns <code>true</code> if this provider uses protected
   * authentication paths which means it does not handle passphrase requests for
   * PIN handling, but it let the PKCS#11 library do this. This means that the
   * PKCS#11 library retrieves the passphrase from the user itself without
   * giving the application (this provider) a chance to see it.
   * 
   * This property can be set with the
   * {@link #setUseProtectedAuthenticationPath(boolean)} method or via
   * property-file.
   * 
   * @return <code>true</code> if this provider use protected authentication
   *         paths, <code>false</code> otherwise.
   * @see #setUseProtectedAuthenticationPath(boolean)
   */
  public boolean isUseProtectedAuthenticationPath() {
    // Unlike the force flag, this one defaults to true when the property is absent.
    return "true".equalsIgnoreCase(properties_.getProperty(
        USE_PROTECTED_AUTHENTICATION_PATH, "true"));
  }

  /**
   * This method logs this provider in at the provided token, so that it can use
   * private objects located on the token.
   * 
   * @param tokenManager
   *          the token manager from which a {@link Session session} should be
   *          retrieved if the <code>session</code> argument is
   *          <code>null</code>. Must not be <code>null</code>.
   * @param session
   *          an open {@link Session session} with the token which should be
   *          logged in. If this argument is <code>null</code> an open
   *          {@link Session session} is retrieved from the token manager.
   * @param pin
   *          The PIN to be used in case the token requires authentication. This
   *          provider uses protected authentication paths primarily, but it
   *          also supports usage of a given PIN.
   * @throws IAIKPkcs11AuthenticationException
   *           When entering the PIN fails because the user has been
   *           authenticated falsely more times than allowed.
   * @throws IAIKPkcs11AuthenticationCanceledException
   *           When entering the PIN fails because the user has canceled the
   *           authentication, e.g. in a password dialog.
   * @throws NullPointerException
   *           if the <code>tokenManager</code> argument is <code>null</code>
   * @throws PKCS11Exception
   *           if anything went wrong during the login process.
   */
  public void loginUser(TokenManager tokenManager, Session session, char[] pin) {
    try {
      if (tokenManager == null) throw new NullPointerException(
          "Argument \"tokenManager\" must not be null");

      // This is declared outside the inner try so the finally block can tell whether the session
      // must be disposed.
      boolean createdSession = false;
      try {
        // if we don't have a session, open it
        createdSession = (session == null);
        if (createdSession) {
          session = tokenManager.getSession(false);
        } // if

        // now session should not be null
        SessionInfo sessionInfo = session.getSessionInfo();
        State state = sessionInfo.getState();
        // log out the security officer if needed
        if (state.equals(State.RW_SO_FUNCTIONS)) {
          // An open security officer login must be ended before a user login can be made on the
          // token. The local state variable still holds the SO state afterwards, so the check
          // below sends the flow into the login branch.
          session.logout();
        }
        TokenException savedTe = null;
        // if we have already logged in, then skip this step
        if (!state.equals(State.RO_USER_FUNCTIONS)
            && !state.equals(State.RW_USER_FUNCTIONS)) {
          int retries = getNumberOfLoginRetries();
          TokenInfo tokenInfo = session.getToken().getTokenInfo();
          // null PINs used in situations where PKCS#11 lib can query PIN
          boolean useNullPINs = useNullPINs(tokenManager, session);
          if (useNullPINs) {
            // if we are able to pass null PINs to PKCS#11, do so
            while (retries-- > 0) {
              try {
                // A null PIN lets the PKCS#11 library collect the PIN itself over the protected
                // authentication path.
                session.login(true, null);
                break;
              } catch (PKCS11Exception e) {
                // retry on an incorrect PIN, fail on anything else
                if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                  // Attempts that fail with CKR_PIN_INCORRECT fall through to the state check
                  // after the loop. Any other error code ends the login at once.
                  continue;
                } else
                  throw new IAIKPkcs11AuthenticationException(
                      "Failed to login the user: " + e.toString());
              }
            }
          } else if (pin != null) {
            // A PIN supplied by the caller is tried exactly once, with no retries.
            try {
              session.login(true, pin);
            } catch (PKCS11Exception e) {
              if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT)
                throw new IAIKPkcs11AuthenticationException(
                    "PIN Incorrect. Failed to login the user: " + e.toString());
              else
                throw e;
            }
          } else {
            PassphrasePrompt passphrase;

            passphrase = getPassphrasePrompt();

            String message = replaceKeyWord(properties_.getProperty(DEFAULT_PROMPT_MESSAGE_PREFIX,
                "Plaese enter User-PIN for this token") +
                LINE_SEPARATOR + LINE_SEPARATOR, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo
                .getLabel()));

            passphrase.setMessage(message);
            passphrase.setProtectedResourceInfo(tokenInfo);

            while (retries-- > 0) {
              // Token info is fetched again on every pass because the locked and final-try flags
              // can change after a failed attempt.
              tokenInfo = session.getToken().getTokenInfo();
              if (tokenInfo.isUserPinLocked()) {
                throw new IAIKPkcs11AuthenticationException(
                    "Cannot login user, the user PIN is locked.");
              }
              if (tokenInfo.isUserPinFinalTry()) {
                // The final-try warning is put in front of the unchanged base message, so it
                // replaces any earlier wrong-PIN warning instead of adding to it.
                passphrase.setMessage(replaceKeyWord(properties_.getProperty(PIN_FINAL_TRY_WARNING,
                    "Warning! The token reported that this will be the final try before the PIN gets blocked.") +
                    LINE_SEPARATOR + message, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel())));
              }

              char[] userPIN;
              userPIN = passphrase.promptPassphrase();
              if (userPIN != null) {
                try {
                  session.login(true, userPIN);
                  break;
                } catch (PKCS11Exception e) {
                  // This keeps the last login error so the failure reported after the loop can
                  // include its details.
                  savedTe = e;
                  if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                    // The loop condition has already decremented retries, so it equals the
                    // attempts left. Example: with 3 retries, the first wrong PIN shows "2 trials
                    // left". The base message is prepended again each time, so warnings do not
                    // pile up.
                    passphrase.setMessage(replaceKeyWord(replaceKeyWord(properties_.getProperty(
                        WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) "
                            + "trials left."), KEY_WORD_TRIALS_LEFT, String.valueOf(retries)) +
                        LINE_SEPARATOR + message, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel())));
                  } else throw e;
                }
              } else
                throw new IAIKPkcs11AuthenticationCanceledException(
                    "User canceled PIN entry.");
            }
          }
        }
        // The state is read again after every branch. A login only counts as done when the session
        // is now in a user state. This also catches a loop that used up all retries on
        // CKR_PIN_INCORRECT without throwing.
        sessionInfo = session.getSessionInfo();
        state = sessionInfo.getState();
        if (!state.equals(State.RO_USER_FUNCTIONS)
            && !state.equals(State.RW_USER_FUNCTIONS)) {
          if (savedTe != null) {
            throw new IAIKPkcs11AuthenticationException("Failed to login the user: " + savedTe.toString());
          } else {
            throw new IAIKPkcs11AuthenticationException("Failed to login the user.");
          }
        }
      } finally {
        // if the session was opened by this method, dispose it
        if (createdSession) {
          // Only a session this method opened is disposed. A session passed in by the caller stays
          // open.
          tokenManager.disposeSession(session);
        }
      }
    } catch (Throwable ex) {
      // sneakyThrow rethrows checked exceptions such as TokenException or PKCS11Exception
      // unchanged, so callers receive the original exception even though this method declares
      // none. Wrapping it here would change what callers see.
      throw sneakyThrow(ex);
    }
  }

  /**
   * Returns <code>true</code> if the login manager should attempt to pass
   * <code>null</code> for PIN-related arguments when calling PKCS#11 methods.
   * This is the case if the use of protected authentication paths is forced,
   * or if it is allowed and the token reports a protected authentication path.
   * 
   * @param tokenManager
   *          the token manager through which to access functionality in the
   *          IAIK PKCS#11 wrapper. An instance of DefaultTokenManager should
   *          work just fine.
   * @param session
   *          the session used for the operation.
   * @return <code>true</code> if the login manager should attempt to pass
   *         <code>null</code> for PIN-related arguments when calling PKCS#11
   *         methods, <code>false</code> otherwise.
   */
  protected boolean useNullPINs(TokenManager tokenManager, Session session) {
    if (tokenManager == null) throw new NullPointerException(
        "Argument \"tokenManager\" must not be null");

    // Evaluation short-circuits: when the path is forced, the token is not queried at all. The
    // token is read through tokenManager, not through the session.
    return this.isForceProtectedAuthenticationPath()
        || (this.isUseProtectedAuthenticationPath() && tokenManager.getToken()
            .getTokenInfo().isProtectedAuthenticationPath());
  }

  /**
   * This method logs a user out of a token. If there is no open user session
   * (i.e.it is not logged in) with the token, an exception will be thrown.
   * 
   * @param tokenManager
   *          the token manager from which to retrieve an open {@link Session
   *          session}. Must not be <code>null</code>.
   * @param session
   *          the open {@link Session session} which should be logged
   * @throws NullPointerException
   *           if the <code>tokenManager</code> argument is <code>null</code>
   * @throws PKCS11Exception
   *           if logging out the user at the token via the PKCS#11 library
   *           failed.
   */
  public void logout(TokenManager tokenManager, Session session) {
    boolean createdSession = false;
    try {
      // if we don't have a session, open it
      createdSession = (session == null);
      if (createdSession) session = tokenManager.getSession(false);

      // Exceptions from logout propagate. The finally block still disposes a session this method
      // opened.
      session.logout();
    } finally {
      if (createdSession) {
        tokenManager.disposeSession(session);
      }
    }
  }

  /**
   * Replaces every occurrence of a key word in the given string.
   */
  protected String replaceKeyWord(String input, String behindKey, String infront) {
    String result = input;
    int index = 0;
    String postPart;

    // The search restarts at the start of each replacement. Example: "$(TRIALS_LEFT) of
    // $(TRIALS_LEFT)" with "2" gives "2 of 2".
    while ((index = result.indexOf(behindKey, index)) >= 0) {
      postPart = result.substring(index + behindKey.length());
      result = result.substring(0, index) + infront;
      result += postPart;
    }
    return result;
  }

  /**
   * Sets the flag that this login manager should only use protected
   * authentication paths which requires the PKCS#11 library to ask the user
   * himself for the User-PIN.
   * 
   * @param forceProtectedPath
   *          <code>true</code> if this provider should force the use of
   *          protected authentication paths, <code>false</code> if it is up to
   *          the PKCS#11 library to select or provide the authentication
   *          mechanism.
   * @see #isForceProtectedAuthenticationPath()
   */
  public void setForceProtectedAuthenticationPath(boolean forceProtectedPath) {
    properties_.setProperty(FORCE_PROTECTED_AUTHENTICATION_PATH,
        String.valueOf(forceProtectedPath));
  }

  /**
   * Sets the number of times a user may try unsuccessfully to authenticate
   * before the login fails. Values below one (1) are raised to one.
   * @param retries the number of times the user may enter a wrong user PIN
   * when trying to login to the token.
   */
  public void setNumberOfLoginRetries(int retries) {
    retries = Math.max(retries, 1);
    properties_.setProperty(NUMBER_OF_USER_LOGIN_RETRIES, String.valueOf(retries));
  }

  /**
   * This method sets the prompt used by this login manager when asking
   * the user for a new passphrase.
   * 
   * @param prompt the new passphrase change prompt.
   */
  public void setPassphraseChangePrompt(NewPassphrasePrompt prompt) {
    passphraseChangePrompt_ = prompt;
  }

  /**
   * This method sets the prompt used by this login manager when asking the
   * user for a passphrase.
   * 
   * @param prompt the new passphrase prompt.
   */
  public void setPassphrasePrompt(PassphrasePrompt prompt) {
    passphrasePrompt_ = prompt;
  }

  /**
   * Sets the configuration properties of this login manager. If the argument is
   * <code>null</code>, the internal defaults are restored.
   * 
   * @param properties
   *          the new properties
   */
  public void setProperties(Properties properties) {
    // The given object is stored as is, not copied. Later changes the caller makes to it take
    // effect here. A key missing from it falls back only to the literal defaults in the getters,
    // not to defaultConfiguration_, unless the given object chains its own defaults.
    properties_ = (properties != null) ? properties : (Properties) defaultConfiguration_.clone();
  }

  /**
   * Sets the flag that this login manager should use protected authentication
   * paths which requires the PKCS#11 library to ask the user for the User-PIN.
   * If this property is set to <code>true</code>, then this login manager
   * will not handle passphrase requests for PIN handling, but it let the PKCS#11
   * library do this -- that is, the PKCS#11 library retrieves the passphrase
   * from the user itself without giving the application (this provider) a
   * chance to see it.
   * 
   * @param useProtectedPath
   *          <code>true</code> if this provider should use protected
   *          authentication paths, <code>false</code> otherwise.
   * @see #isUseProtectedAuthenticationPath()
   */
  public void setUseProtectedAuthenticationPath(boolean useProtectedPath) {
    properties_.setProperty(USE_PROTECTED_AUTHENTICATION_PATH,
        String.valueOf(useProtectedPath));
  }

  /**
   * This method sets the User-PIN on the given token. If the <code>oldPIN</code>
   * parameter is <code>null</code>, the user is asked for the old User-PIN. If
   * the <code>newPIN</code> parameter is <code>null</code>, the user is asked
   * for the new User-PIN.
   * 
   * @param tokenManager
   *          the token manager from which a {@link Session session} should be
   *          retrieved if the <code>session</code> argument is
   *          <code>null</code>. Must not be <code>null</code>.
   * @param session
   *          an open {@link Session session} with the token which should be
   *          logged in. If this argument is <code>null</code> an open
   *          {@link Session session} is retrieved from the token manager.
   * @param oldPIN
   *          The current User-PIN of the token assigned to the user who should
   *          be logged in. Can be <code>null</code> if the user should be
   *          asked for the old User-PIN.
   * @param newPIN
   *          The new User-PIN of the token assigned to the user who should be
   *          logged in. Can be <code>null</code> if the user should be asked
   *          for the new User-PIN.
   * @throws IAIKPkcs11AuthenticationException
   *           When entering the PIN fails because the user has been
   *           authenticated falsely more times than allowed.
   * @throws IAIKPkcs11AuthenticationCanceledException
   *           When entering the PIN fails because the user has canceled the
   *           authentication, e.g. in a password dialog.
   * @throws NullPointerException
   *           if the <code>tokeManager</code> argument is <code>null</code>
   * @throws PKCS11Exception
   *           if anything went wrong during the login process.
   */
  public void setUserPIN(TokenManager tokenManager, Session session,
      char[] oldPIN, char[] newPIN) {
    try {
      boolean createdSession = false;

      try {
        // if we don't have a session, open it
        createdSession = (session == null);
        if (createdSession) {
          // A change of PIN asks the token manager for getSession(true), whereas loginUser asks
          // for getSession(false).
          session = tokenManager.getSession(true);
        }
        SessionInfo sessionInfo = session.getSessionInfo();
        State state = sessionInfo.getState();
        // log out the security officer if needed
        if (state.equals(State.RW_SO_FUNCTIONS)) {
          session.logout();
        }

        int retries = getNumberOfLoginRetries();
        TokenInfo tokenInfo = session.getToken().getTokenInfo();
        // null PINs used in situations where PKCS#11 lib can query PIN
        boolean useNullPINs = useNullPINs(tokenManager, session);
        if (useNullPINs) {
          // if we are able to pass null PINs to PKCS#11, do so
          while (retries-- > 0) {
            try {
              // log in first unless a user is already logged in
              state = session.getSessionInfo().getState();
              if (!state.equals(State.RO_USER_FUNCTIONS)
                  && !state.equals(State.RW_USER_FUNCTIONS)) session.login(true, null);
                 
              // Passing null for both PINs lets the library collect the old and new PIN itself.
              session.setPIN(null, null);
              break;
            } catch (PKCS11Exception e) {
              // retry on PIN related errors, fail on anything else
              long errorCode = e.getErrorCode();
              // Only errors about the entered PIN cost an attempt and loop again. Any other code
              // ends the change with an authentication exception.
              if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT
                  || errorCode == PKCS11Constants.CKR_PIN_INVALID
                  || errorCode == PKCS11Constants.CKR_PIN_LEN_RANGE)
                continue;
              else
                throw new IAIKPkcs11AuthenticationException(e.toString());
            }
          }
          if (retries < 0)
            throw new IAIKPkcs11AuthenticationException("Failed to set the user PIN.");

        } else {
          // With both PINs supplied there is a single attempt and no prompt.
          if (oldPIN != null && newPIN != null) {
            // we have both old and new pin, try to set it!
            try {
              // log in first unless a user is already logged in
              state = session.getSessionInfo().getState();
              if (!state.equals(State.RO_USER_FUNCTIONS)
                  && !state.equals(State.RW_USER_FUNCTIONS)) session.login(true, oldPIN);
              session.setPIN(oldPIN, newPIN);
            } catch (PKCS11Exception e) {
              if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT)
                throw new IAIKPkcs11AuthenticationException(
                    "Old PIN Incorrect. Failed to login the user: " + e.toString());
              else
                throw e;
            }
          } else if (oldPIN != null) {
            NewPassphrasePrompt passphrase;

            passphrase = getPassphraseChangePrompt();
            // The old PIN is already known, so the dialog asks only for the new one.
            passphrase.setOldPassphraseRequired(false);

            // always ask for a new PIN when we have an old PIN
            // log in first unless a user is already logged in
            try {
              // The caller's old PIN is used for one login before the loop. A wrong old PIN ends
              // the call at once, with no retries.
              state = session.getSessionInfo().getState();
              if (!state.equals(State.RO_USER_FUNCTIONS)
                  && !state.equals(State.RW_USER_FUNCTIONS)) session.login(true, oldPIN);
            } catch (PKCS11Exception e) {
              if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT)
                  throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
              else
                 throw e;
            }

            String message = replaceKeyWord(properties_.getProperty(DEFAULT_NEW_PROMPT_MESSAGE_PREFIX,
                "Please enter new User-PIN for this token") +
                LINE_SEPARATOR + LINE_SEPARATOR, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo
                .getLabel()));

            passphrase.setMessage(message);
            passphrase.setProtectedResourceInfo(tokenInfo);

            while (retries-- > 0) {
              char[][] passwd;
              tokenInfo = session.getToken().getTokenInfo();

              if (tokenInfo.isUserPinLocked()) {
                throw new IAIKPkcs11AuthenticationException(
                    "Cannot set user PIN, the user PIN is locked.");
              }

              if (tokenInfo.isUserPinFinalTry()) {

                passphrase.setMessage(replaceKeyWord(properties_.getProperty(PIN_FINAL_TRY_WARNING,
                    "Warning! The token reported that this will be the final try before the PIN gets blocked.") +
                    LINE_SEPARATOR + message, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel())));
              }

              passwd = passphrase.promptNewPassphrase();
              if (passwd != null) {
                try {
                  // Index 1 of the prompt result holds the new PIN. The old PIN here always comes
                  // from the caller.
                  session.setPIN(oldPIN, passwd[1]);
                  break;
                } catch (PKCS11Exception e) {
                  long errorCode = e.getErrorCode();
                  // A rejected new PIN uses up one attempt and prompts again with the warning in
                  // front of the base message.
                  if (errorCode == PKCS11Constants.CKR_PIN_INVALID) {
                    String warning = properties_.getProperty(INVALID_NEW_PIN_WARNING,
                        "The entered new PIN is invalid.");
                    passphrase.setMessage(replaceKeyWord(warning + LINE_SEPARATOR + message,
                        KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel())));

                  } else if (errorCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                    String warning = properties_.getProperty(NEW_PIN_LENGTH_WARNING,
                        "The length of the new PIN is invalid.");
                    passphrase.setMessage(replaceKeyWord(warning + LINE_SEPARATOR + message,
                        KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel())));
                  } else throw e;
                }
              } else
                throw new IAIKPkcs11AuthenticationCanceledException(
                    "User canceled new PIN entry.");

            }
            if (retries < 0)
              throw new IAIKPkcs11AuthenticationException("Failed to set the user PIN.");

          } else if (newPIN != null) {
            // Ask for old pin and set new pin
            PassphrasePrompt passphrase;
            passphrase = getPassphrasePrompt();

            String message = replaceKeyWord(properties_.getProperty(DEFAULT_PROMPT_MESSAGE_PREFIX,
            "Plaese enter User-PIN for this token") +
                LINE_SEPARATOR + LINE_SEPARATOR, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo
                .getLabel()));

            passphrase.setMessage(message);
            passphrase.setProtectedResourceInfo(tokenInfo);

            while (retries-- > 0) {
              tokenInfo = session.getToken().getTokenInfo();
              if (tokenInfo.isUserPinLocked()) {
                throw new IAIKPkcs11AuthenticationException(
                    "Cannot login user, the user PIN is locked.");
              }
              if (tokenInfo.isUserPinFinalTry()) {
                passphrase.setMessage(replaceKeyWord(properties_.getProperty(PIN_FINAL_TRY_WARNING,
                    "Warning! The token reported that this will be the final try before the PIN gets blocked.") +
                    LINE_SEPARATOR + message, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel())));
              }

              char[] userPIN;
              userPIN = passphrase.promptPassphrase();
              if (userPIN != null) {
                try {
                  // log in first unless a user is already logged in
                  state = session.getSessionInfo().getState();
                  if (!state.equals(State.RO_USER_FUNCTIONS)
                      && !state.equals(State.RW_USER_FUNCTIONS)) session.login(true, userPIN);
                  // The PIN just entered serves as the old PIN for both the login and the change.
                  session.setPIN(userPIN, newPIN);
                  break;
                } catch (PKCS11Exception e) {
                  if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                    passphrase.setMessage(replaceKeyWord(replaceKeyWord(properties_.getProperty(
                        WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) trials left."),
                        KEY_WORD_TRIALS_LEFT, String.valueOf(retries)) + LINE_SEPARATOR + message, KEY_WORD_TOKEN_LABEL,
                        Util.fixString(tokenInfo.getLabel())));

                  } else throw e;
                }
              } else
                throw new IAIKPkcs11AuthenticationCanceledException(
                    "User canceled PIN entry.");
            }
            if (retries < 0)
              throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
          } else {
            // Here we should ask for old and new pin
            TokenException savedTe = null;
            NewPassphrasePrompt passphrase;

            passphrase = getPassphraseChangePrompt();
            // Neither PIN was supplied, so the dialog must collect both. Index 0 holds the old PIN
            // and index 1 the new one.
            passphrase.setOldPassphraseRequired(true);

            String message = replaceKeyWord(properties_.getProperty(DEFAULT_NEW_PROMPT_MESSAGE_PREFIX,
                "Please enter new User-PIN for this token") +
                LINE_SEPARATOR + LINE_SEPARATOR, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo
                .getLabel()));

            passphrase.setMessage(message);
            passphrase.setProtectedResourceInfo(tokenInfo);

            while (retries-- > 0) {
              char[][] passwd;

              tokenInfo = session.getToken().getTokenInfo();
                if (tokenInfo.isUserPinLocked()) {
                  throw new IAIKPkcs11AuthenticationException(
                      "Cannot set user PIN, the user PIN is locked.");
                }
                if (tokenInfo.isUserPinFinalTry()) {
                  passphrase.setMessage(replaceKeyWord(properties_.getProperty(
                      PIN_FINAL_TRY_WARNING,
                      "Warning! The token reported that this will be the final try before the PIN gets blocked.") +
                      LINE_SEPARATOR + message, KEY_WORD_TOKEN_LABEL,
                      Util.fixString(tokenInfo.getLabel())));
                }

                passwd = passphrase.promptNewPassphrase();
                if (passwd != null) {
                  try {
                    // log in first unless a user is already logged in
                    state = session.getSessionInfo().getState();
                    if (!state.equals(State.RO_USER_FUNCTIONS)
                        && !state.equals(State.RW_USER_FUNCTIONS)) session.login(true, passwd[0]);
                    // This is cleared before the change so that an earlier wrong old PIN is not
                    // reported once the change itself has run.
                    savedTe = null;
                    session.setPIN(passwd[0], passwd[1]);
                    break;
                  } catch (PKCS11Exception e) {
                    long errorCode = e.getErrorCode();
                    // Recording the error marks that the last failure was a wrong old PIN. The
                    // check after the loop uses this to raise an exception.
                    if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT) {
                      savedTe = e;
                      if (oldPIN == null) {
                        passphrase.setMessage(replaceKeyWord(replaceKeyWord(properties_.getProperty(
                            WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) trials left."),
                            KEY_WORD_TRIALS_LEFT, String.valueOf(retries)) + LINE_SEPARATOR + message, KEY_WORD_TOKEN_LABEL,
                            Util.fixString(tokenInfo.getLabel())));
                        continue;
                      } else
                        break;
                    } else if (errorCode == PKCS11Constants.CKR_PIN_INVALID) {
                      String warning = properties_.getProperty(INVALID_NEW_PIN_WARNING,
                          "The entered new PIN is invalid.");
                      passphrase.setMessage(replaceKeyWord(warning + LINE_SEPARATOR + message,
                          KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel())));
                    } else if (errorCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                      String warning = properties_.getProperty(NEW_PIN_LENGTH_WARNING,
                          "The length of the new PIN is invalid.");
                      passphrase.setMessage(replaceKeyWord(warning + LINE_SEPARATOR + message,
                          KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel())));
                    } else throw e;
                  }
                } else
                  throw new IAIKPkcs11AuthenticationCanceledException(
                      "User canceled new PIN entry.");
            }

            // An exception is raised only when the last attempt failed on the old PIN. Errors
            // about the new PIN do not set savedTe.
            if (savedTe != null)
              throw new IAIKPkcs11AuthenticationException( "The provided user PIN is invalid.");
          }
        }

      } finally {
        // if the session was opened by this method, dispose it
        if (createdSession) {
          tokenManager.disposeSession(session);
        }
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Rethrows the given throwable unchanged without having to declare checked
   * exceptions.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so nothing is converted at run time. The
    // RuntimeException return type only lets callers write "throw sneakyThrow(ex)", which tells
    // the compiler the path ends there; the method itself always throws.
    throw (T) thrown;
  }

}
