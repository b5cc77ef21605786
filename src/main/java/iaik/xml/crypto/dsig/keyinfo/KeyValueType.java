package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.PublicKey;

import org.w3c.dom.Node;

/**
 * Base class for the key type specific child elements of the KeyValue element.
 *
 */
public abstract class KeyValueType extends XmldsigDOMStructure {
  
  /**
   * The PublicKey that depends on the specific sub-class of KeyValueType.
   */
  protected PublicKey publicKey_;
  
  /**
   * Default constructor. Creates an unitalized KeyValueType.
   */
  protected KeyValueType() {
    super();
  }
  
  /**
   * Creates a KeyValueType from the specified publicKey.
   * 
   * @param publicKey
   *          the PublicKey.
   * @throws NullPointerException
   *           if publicKey is <code>null</code>
   */
  protected KeyValueType(PublicKey publicKey) {
    
    if (publicKey == null) {
      throw new NullPointerException(
          "Argument 'publicKey' must not be null");
    }
    
    // The key is stored as given and returned unchanged by getPublicKey.
    publicKey_ = publicKey;
    
  }
  
  /**
   * Creates a KeyValueType from an DOM Node.
   * 
   * @param node
   *          the DOM Node/ Element.
   */
  protected KeyValueType(Node node) {
    // Nothing here sets publicKey_. getPublicKey returns null unless a subclass assigns it while
    // unmarshaling.
    super(node);
  }
  
  /**
   * Returns the KeyValueType as a PublicKey.
   * 
   * @return the PublicKey.
   */
  public PublicKey getPublicKey() {
    return publicKey_;
  }
  
}
