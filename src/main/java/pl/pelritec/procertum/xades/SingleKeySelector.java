package pl.pelritec.procertum.xades;

import java.security.Key;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

/**
 * SingleKeySelector.java
 * 
 * This class simply returns the supplied key, no matter what KeyInfo was
 * specified inside the XMLSignature.
 */
class SingleKeySelector extends KeySelector {

  /**
   * The key is fixed at construction and every select call returns it, so verification succeeds
   * only with this key, whatever KeyInfo the signature carries.
   */
  private Key key;

  /**
   * Constructs a SingleKeySelector returning the supplied key.
   * 
   * @param key
   *          the Key to be returned.
   */

  public SingleKeySelector(Key key) {
    this.key = key;
  }

  /**
   * Selects a key for the <code>XMLSignature</code> specified by the given
   * parameters.
   * 
   * @param keyInfo
   *          the KeyInfo (ignored)
   * @param purpose
   *          the purpose (ignored)
   * @param method
   *          the SignatureMethod algorithm (ignored)
   * @param context
   *          the XMLCryptoContext (ignored)
   * @return a KeySelectorResult containing the key
   */
  public KeySelectorResult select(KeyInfo keyInfo,
      KeySelector.Purpose purpose,
      AlgorithmMethod method,
      XMLCryptoContext context) {
    // Each call wraps the same key in a new result; a null key is passed through unchanged.
    return new KeyResult(key);

  }

  private static class KeyResult implements KeySelectorResult {

    private Key key;

    public KeyResult(Key key) {
      this.key = key;
    }

    /**
     * Returns the selected Key.
     * 
     * @return the selected Key.
     */
    public Key getKey() {
      return key;
    }
  }

}
