// Stand-in for the XML-encryption API's javax.xml.crypto.enc.dom.DOMEncryptContext (IAIK XSECT): called members only,
// written from the callers; the key selector for encrypting and, optionally, the node the new element is appended to.
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class DOMEncryptContext extends DOMCryptoContext {
  private final Node parent;

  public DOMEncryptContext(KeySelector keySelector) {
    this(keySelector, null);
  }

  public DOMEncryptContext(KeySelector keySelector, Node parent) {
    setKeySelector(keySelector);
    this.parent = parent;
  }

  public Node getParent() {
    return parent;
  }
}
