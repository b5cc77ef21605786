package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

/**
 * Representation of the XML KeyValue element.
 * <p>
 * To support the many different types of possible signing and signature
 * verification keys, XML Signature defines the KeyValue KeyInfo type to
 * carry a public key.
 */

public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue {

  /**
   * KeyValueType holding the private content of this KeyValue.
   */
  protected KeyValueType keyValue_;
  
  /**
   * Creates a KeyValueImpl from the specified PublicKey.
   * 
   * @param publicKey
   *          the PublicKey.
   * @throws KeyException
   *           if no KeyValue could be created from the supplied key.
   * @throws NullPointerException
   *           if publicKey is <code>null</code>.
   */
  public KeyValueImpl(PublicKey publicKey) throws KeyException {

    if (publicKey == null) {
      throw new NullPointerException(
          "Argument 'publicKey' must not be null");
    }
    // DSA and RSA are matched by their JCA interfaces and take precedence over the checks below.
    if (publicKey instanceof DSAPublicKey) {
      keyValue_ = new DSAKeyValueImpl((DSAPublicKey) publicKey);
    } else if (publicKey instanceof RSAPublicKey) {
      keyValue_ = new RSAKeyValueImpl((RSAPublicKey) publicKey);
    } else {
      // check whether we have ESDHPublicKey on the classpath
      ClassLoader loader = KeyValueImpl.class.getClassLoader();
      try { 
        // The DH class is looked up by name, so this compiles and runs without it. A
        // ClassNotFoundException just moves on to the EC check.
        Class clazz = loader.loadClass("iaik.security.dh.ESDHPublicKey");
        // This matches ESDHPublicKey and its subclasses only. Other DHPublicKey implementations
        // fall through to the EC check and end in KeyException.
        if (clazz.isAssignableFrom(publicKey.getClass())) {
          keyValue_ = new DHKeyValueImpl((DHPublicKey) publicKey);
          // The return skips the EC check, so a DH key never reaches it.
          return;
        }        
      } catch (ClassNotFoundException ex) {
        // ignore
      }
      // we check whether JCE ECC is installed and use it if allowed;
      if (EccProviderAdapter.ECC_PROVIDER_CLASS != null && EccProviderAdapter.isEcPublicKey(publicKey)) {
        if (EccProviderAdapter.USE_ECCELERATE) {
          keyValue_ = EccelerateDSAKeyValueImpl.newInstance(publicKey);          
        } else {
          keyValue_ = ECDSAKeyValueTypeImpl.newInstance(publicKey);
        }
      } else {
        throw new KeyException("Key type '" + publicKey.getClass().getName()
            + "' is not supported.");
      }
    }
  }

  /**
   * Creates a KeyValue from an KeyValue element
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param element
   *          the KeyValue element.
   * @throws MarshalException
   *           if a problem occurs during parsing.
   */
  public KeyValueImpl(DOMCryptoContext context, Node element)
      throws MarshalException {
    super(element);

    if (context == null) {
      throw new NullPointerException(
          "Argument 'context' must not be null");
    }

    unmarshal(context);

    // keyValue_ is set only by putChildStructure for KeyValueType children. An element with no
    // recognised key type is rejected here.
    if (keyValue_ == null) {
      throw new MarshalException("The content of element '" + element
          + "' is not complete or key type is not supported.");
    }

  }

  /**
   * Returns the local name of the root element.
   * 
   * @return the local name of the root element.
   */
  public String getLocalName() {
    return "KeyValue";
  }

  
  /**
   * Returns the KeyValue as a PublicKey.
   * 
   * @return the PublicKey.
   */
  public PublicKey getPublicKey() {
    // Not null after either public constructor succeeds, because both fail when no key type is
    // found.
    return keyValue_.getPublicKey();
  }

  /**
   * Returns a list containing the DOM Structures.
   */
  protected List getChildStructures() {

    // Exactly one child is marshaled: the key-type element.
    List childStructures = new ArrayList();
    childStructures.add(keyValue_);
    return childStructures;
  }

  /**
   * Adds the specified child structure to this XMLStructure.
   * 
   * @param structure
   *          the child structure.
   */
  protected void putChildStructure(DOMStructure structure) {
    super.putChildStructure(structure);
    // Add the KeyValueType to the local structure !
    if (structure instanceof KeyValueType) {
      // If several key-type children are parsed, the last one wins; children of other types are
      // passed to the base class only.
      keyValue_ = (KeyValueType) structure;
    }
  }
}
