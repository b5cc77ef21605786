/*
 * DigestMethod element that computes digests with a JCA MessageDigest looked up by algorithm URI.
 * The MessageDigest and its parameters are resolved at construction or, under late instantiation,
 * on the first calculateDigestValue through getAlgorithmInstance. The digest is reset after each
 * use, so one object can digest several streams in turn.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

public class DigestMethodImpl extends AlgorithmMethodImpl implements DigestMethod {

  /**
   * Null until the algorithm is resolved.
   */
  protected MessageDigest digest_;

  public DigestMethodImpl(String algorithm, DigestMethodParameterSpec params) throws NoSuchAlgorithmException {
    super(algorithm, params);
    if (!XSecProvider.lateAlgorithmInstantiation()) {
      getAlgorithmInstanceUncaught(null);
    }
  }

  public DigestMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    unmarshal(context);

    // A node without an Algorithm attribute leaves algorithm_ null and is rejected here.
    if (algorithm_ == null) {
      throw new MarshalException("The content of element '" + node.getLocalName() + "' is not complete.");
    }

    if (!XSecProvider.lateAlgorithmInstantiation()) {
      try {
        getAlgorithmInstanceUncaught(null);
      }
      catch (NoSuchAlgorithmException e) {
        throw new MarshalException(e);
      }
    }
  }

  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose p) throws NoSuchAlgorithmException {
    String algName = algorithm_.toString();
    String fullName = "MessageDigest." + algName;
    // The delegation provider is keyed by "MessageDigest.<uri>" and the purpose p; without one the
    // default lookup is used.
    Provider delProvider = XSecProvider.getDelegationProvider(fullName, p);
    if (delProvider != null) {
      try {
        digest_ = MessageDigest.getInstance(algName, delProvider);
      }
      catch (NoSuchMethodError nme) {
        try {
          digest_ = MessageDigest.getInstance(algName, delProvider.getName());
        }
        catch (final NoSuchProviderException e1) {
          throw new NoSuchAlgorithmException("Delegation provider not registered, any more.") {
            public Throwable getCause() {
              return e1;
            }
          };
        }
      }
    }

    // Also reached when the delegation provider supplied an instance, in which case that instance
    // is kept.
    if (digest_ == null) {
      digest_ = MessageDigest.getInstance(algName);
    }
    // After the digest, parameters are resolved and turned back into spec_, so spec_ matches
    // params_ even for unmarshalled elements.
    super.getParamInstanceUncaught(p);
    if (params_ != null) {
      try {
        spec_ = params_.getParameterSpec(getParameterSpecClass());
      }
      catch (final InvalidParameterSpecException e) {
        throw new NoSuchAlgorithmException() {
          public Throwable getCause() {
            return e;
          };
        };
      }
    }
  }

  public String getLocalName() {
    return "DigestMethod";
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * Reads the stream in 1024-byte chunks, digests and resets; a stream that is empty from the
   * start yields the digest of zero bytes.
   */
  public byte[] calculateDigestValue(InputStream is) throws IOException {
    if (digest_ == null) {
      try {
        getAlgorithmInstance(null);
      }
      catch (NoSuchAlgorithmException e) {
        throw new NoSuchAlgorithmRuntimeException("Delegation provider not registered, any more.", e);
      }
    }

    // A null stream resets the digest and returns null.
    if (is == null) {
      // no data: only reset the digest
      digest_.reset();
      return null;
    }

    int bytes_read;
    byte[] buffer = new byte[1024];
    while ((bytes_read = is.read(buffer)) != -1) {
      digest_.update(buffer, 0, bytes_read);
    }

    byte[] result = digest_.digest();
    digest_.reset();
    return result;
  }

  /**
   * The spec class is loaded by name on first use and cached in a static field; a missing class
   * surfaces as NoClassDefFoundError.
   */
  protected Class getParameterSpecClass() {
    return (paramSpecClass == null ? (paramSpecClass = loadClass("javax.xml.crypto.dsig.spec.DigestMethodParameterSpec")) : paramSpecClass);
  }

  static Class paramSpecClass;

  static Class loadClass(String className) {
    Class ret = null;
    try {
      ret = Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return ret;
  }

}
