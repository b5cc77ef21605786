/*
 * Wraps a PKCS#11 key object and the token manager that owns it as a java.security.Key, the common
 * base for the private, public and secret key classes. The static factory dispatches on the
 * PKCS#11 object class to the matching subclass factory. A static initializer builds a
 * code-to-name table of key types, lets an optional properties resource override it, and then
 * derives the name-to-code table from the result. Instances may hold a session under the manager's
 * close lock, which setSession acquires and releases. They can also delete their object from the
 * token, either explicitly or at finalization when auto-destroy is set.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.Constants;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11TokenUnavailableException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Base class for all key classes of the IAIK PKCS#11 provider.
 *
 */
public abstract class IAIKPKCS11Key implements java.security.Key {

  public static final String RSA = "RSA";
  public static final String DSA = "DSA";
  public static final String DH = "DH";
  public static final String ECDSA = "ECDSA";

  public static final String KEA = "KEA";

  public static final String GENERIC_SECRET = "GENERIC_SECRET";
  public static final String RC2 = "RC2";
  public static final String RC4 = "RC4";
  public static final String DES = "DES";
  public static final String DES2 = "DES2";
  public static final String DESede = "DESede";
  public static final String CAST = "CAST";
  public static final String CAST3 = "CAST3";
  public static final String CAST5 = "CAST5";
  public static final String CAST128 = "CAST128";
  public static final String RC5 = "RC5";
  public static final String IDEA = "IDEA";
  public static final String SKIPJACK = "SKIPJACK";
  public static final String BATON = "BATON";
  public static final String JUNIPER = "JUNIPER";
  public static final String CDMF = "CDMF";
  public static final String AES = "AES";
  public static final String BLOWFISH = "BLOWFISH";
  public static final String TWOFISH = "TWOFISH";

  public static final String VENDOR_DEFINED = "VENDOR_DEFINED";

  protected static final String KEY_TYPE_NAME_PROPERTIES =
      "iaik/pkcs/pkcs11/provider/keys/IAIKPKCS11Key.properties";

  /**
   * Maps PKCS#11 key type codes (Long) to algorithm names; it is filled only in the static
   * initializer.
   */
  protected static Map keyTypeNames_ = new HashMap(32);

  /**
   * Reverse of keyTypeNames_, built once after any overrides from the properties resource are
   * applied.
   */
  protected static Map keyTypeCodes_;

  protected TokenManager tokenManager_;

  protected iaik.pkcs.pkcs11.objects.Key keyObject_;

  protected String alias_;

  /**
   * Session held by this key; setSession keeps the token manager's close lock on it while it is
   * stored here.
   */
  protected Session session_;

  /**
   * When true, finalize deletes the object from the token instead of only releasing the held
   * session.
   */
  protected boolean autoDestroy_;

  protected boolean destroyed_;

  protected IAIKPKCS11Key(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    }

    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null");
    }

    tokenManager_ = tokenManager;
    keyObject_ = keyObject;
  }

  /**
   * Private, public and secret key objects go to their subclass factories; any other Key subclass
   * is rejected with IAIKPkcs11Exception.
   */
  public static IAIKPKCS11Key create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.Key keyObject) {
    IAIKPKCS11Key key = null;

    if (keyObject instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
      key = IAIKPKCS11PrivateKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.PrivateKey) keyObject);
    } else if (keyObject instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
      key = IAIKPKCS11PublicKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.PublicKey) keyObject);
    } else if (keyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      key = IAIKPKCS11SecretKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.SecretKey) keyObject);
    } else {
      throw new IAIKPkcs11Exception("Unrecognized PKCS#11 object type: " + keyObject.getClass().getName());
    }
    return key;
  }

  /**
   * A second call after a successful destroy returns at once; destroyed_ is set only after
   * destroyObject succeeds, so a failed attempt can be repeated.
   */
  public void destroy() {
    if (destroyed_) {
      return;
    }

    iaik.pkcs.pkcs11.Session session = null;
    try {

      if ((tokenManager_.getToken()) == null) {
        throw new IAIKPkcs11TokenUnavailableException("The token is unavailable.");
      }

      // The boolean passed to getSession follows the object's token attribute, so persistent and
      // session objects get their sessions accordingly.
      if (keyObject_.getToken().getBooleanValue().booleanValue()) {
        session = tokenManager_.getSession(true);
      } else {
        session = tokenManager_.getSession(false);
      }

      // Login is done before destroyObject because private objects are accessible only in an
      // authorized session.
      if (keyObject_.getPrivate().getBooleanValue()) {
        // private object -> must be logged in
        tokenManager_.makeAuthorizedSession(session, null);
      }

      session.destroyObject(keyObject_);
      destroyed_ = true;
      // Releases the close lock on any session this key still holds, since the object it served is
      // gone.
      setSession(null);
    } catch (Exception ex) {
      // Every failure, including an unavailable token, reaches the caller as IAIKPkcs11Exception
      // carrying only the original exception's text.
      throw new IAIKPkcs11Exception(ex.toString());
    } finally {
      // The session obtained here is handed back whether or not the deletion succeeded.
      if (session != null) {
        tokenManager_.disposeSession(session);
      }
    }
  }

  public void finalize() throws Throwable {
    if (autoDestroy_) {
      destroy();
    } else {
      setSession(null);
    }
    super.finalize();
  }

  /**
   * Returns null when the object's key type code has no entry in the table.
   */
  public String getAlgorithm() {
    return (String) keyTypeNames_.get(keyObject_.getKeyType().getLongValue());
  }

  public static Long getAlgorithmCode(String name) {
    return (Long) keyTypeCodes_.get(name);
  }

  public static String getAlgorithmName(int type) {
    return (String) keyTypeNames_.get(new Long(type));
  }

  /**
   * The label is read once and cached; if the object has no label, null is returned and the label
   * is read again on the next call.
   */
  public String getAlias() {
    // the label of the key object is used as alias
    if (alias_ == null) {
      char[] label = keyObject_.getLabel().getCharArrayValue();
      alias_ = (label != null) ? new String(label) : null;
    }
    return alias_;
  }

  /**
   * The base key offers no encoding; the private and public subclasses override this.
   */
  public byte[] getEncoded() {
    return null;
  }

  public String getFormat() {
    return null;
  }

  public byte[] getKeyID() {
    return keyObject_.getId().getByteArrayValue();
  }

  public iaik.pkcs.pkcs11.objects.Key getKeyObject() {
    return keyObject_;
  }

  public iaik.pkcs.pkcs11.Session getSession() {
    return session_;
  }

  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  public boolean isAutoDestroy() {
    return autoDestroy_;
  }

  public boolean isDestroyed() {
    return destroyed_;
  }

  public void setAutoDestroy(boolean autoDestroy) {
    autoDestroy_ = autoDestroy;
  }

  /**
   * The new session is locked before the old one is released; passing null only releases the
   * current session and clears the field.
   */
  public void setSession(Session session) {
    if (session != null) {
      tokenManager_.acquireSessionCloseLock(session);
      if (session_ != null) {
        tokenManager_.releaseSessionCloseLock(session_);
      }
      session_ = session;
    } else if (session_ != null) {
      tokenManager_.releaseSessionCloseLock(session_);
      session_ = null;
    }
  }

  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("PKCS#11 key object: ");
    result.append(Constants.LINE_SEPARATOR);
    result.append(keyObject_.toString());
    result.append(Constants.LINE_SEPARATOR);
    result.append("on token: ");
    result.append(Constants.LINE_SEPARATOR);

    // A failure to read token info is written into the text instead of being thrown, so toString
    // still returns a result.
    try {
      result.append(tokenManager_.getToken().getTokenInfo().toString());
    } catch (TokenException ex) {
      result.append("Error getting token info: " + ex.toString());
    }
    return result.toString();
  }

  static {
    keyTypeNames_.put(new Long(0L), RSA);
    keyTypeNames_.put(new Long(1L), DSA);
    keyTypeNames_.put(new Long(2L), DH);
    keyTypeNames_.put(new Long(3L), ECDSA);
    keyTypeNames_.put(new Long(5L), KEA);

    keyTypeNames_.put(new Long(16L), GENERIC_SECRET);
    keyTypeNames_.put(new Long(17L), RC2);
    keyTypeNames_.put(new Long(18L), RC4);
    keyTypeNames_.put(new Long(19L), DES);
    keyTypeNames_.put(new Long(20L), DES2);
    keyTypeNames_.put(new Long(21L), DESede);
    keyTypeNames_.put(new Long(22L), CAST);
    keyTypeNames_.put(new Long(23L), CAST3);
    keyTypeNames_.put(new Long(24L), CAST5);
    keyTypeNames_.put(new Long(24L), CAST128);
    keyTypeNames_.put(new Long(25L), RC5);
    keyTypeNames_.put(new Long(26L), IDEA);
    keyTypeNames_.put(new Long(27L), SKIPJACK);
    keyTypeNames_.put(new Long(28L), BATON);
    keyTypeNames_.put(new Long(29L), JUNIPER);
    keyTypeNames_.put(new Long(30L), CDMF);
    keyTypeNames_.put(new Long(31L), AES);
    keyTypeNames_.put(new Long(32L), BLOWFISH);
    keyTypeNames_.put(new Long(33L), TWOFISH);

    // Code 2147483648 is 0x80000000, the start of the vendor-defined range, which is stored as a
    // single entry.
    keyTypeNames_.put(new Long(2147483648L), VENDOR_DEFINED);

    // override from properties file

    Properties properties = new Properties();
    try {
      // If the resource is missing, in is null and Properties.load throws NullPointerException,
      // which the outer catch swallows; the built-in table stays as it is.
      InputStream in = IAIKPKCS11Key.class.getClassLoader().getResourceAsStream(KEY_TYPE_NAME_PROPERTIES);
      try {
        properties.load(in);
      } finally {
        if (in != null) {
          in.close();
        }
      }
      Iterator iterator = properties.keySet().iterator();

      while (iterator.hasNext()) {
        String keyName = (String) iterator.next();
        String keyValue = properties.getProperty(keyName);
        try {
          // an optional 0x prefix is dropped; the code is always read as hex

          if (keyName.startsWith("0x")) {
            keyName = keyName.substring(2);
          }
          Long keyCode = Long.valueOf(keyName, 16);

          keyTypeNames_.put(keyCode, keyValue);

        } catch (Exception ex) {
          // A bad entry is reported and skipped, and the remaining entries are still applied.
          IAIKPkcs11.errorStream_.println(
              "Error in properties file " + KEY_TYPE_NAME_PROPERTIES + " in entry "
              + keyName + ". Trying " + "to continue.");
        }
      }
    } catch (Exception ex) {
      // don't print anything; the properties file is optional
    }

    // reverse mapping from algorithm name to key type code
    keyTypeCodes_ = new HashMap(32);
    // Each name maps back to one code; if several codes share a name, the one iterated last wins,
    // and the HashMap order is unspecified.
    Iterator iterator = keyTypeNames_.keySet().iterator();
    while (iterator.hasNext()) {
      Long keyCode = (Long) iterator.next();
      String keyName = (String) keyTypeNames_.get(keyCode);
      keyTypeCodes_.put(keyName, keyCode);
    }
  }

}
