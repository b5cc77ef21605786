// Stand-in for the XML-encryption API's javax.xml.crypto.enc.dom.DOMDecryptContext (IAIK XSECT): called members only,
// written from the callers; the key selector for decrypting and the EncryptedData/EncryptedKey element to read.
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class DOMDecryptContext extends DOMCryptoContext {
  private final Node node;

  public DOMDecryptContext(KeySelector keySelector, Node node) {
    if (node == null) throw new NullPointerException("node");
    setKeySelector(keySelector);
    this.node = node;
  }

  public Node getNode() {
    return node;
  }
}
