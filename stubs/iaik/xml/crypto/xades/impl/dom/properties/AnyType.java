// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.AnyType: called members only, written from the
// callers; a XAdES element of any content (e.g. OtherRef), kept as it is.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AnyType extends XadesDOMStructure {
  private final String localName_;

  public AnyType(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    localName_ = node.getLocalName();
    unmarshal(context);
  }

  public String getLocalName() {
    return localName_;
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
