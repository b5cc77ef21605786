// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.OtherRefImpl: called members only, written from the
// callers; the XAdES OtherRef element (any content), whose content the signature details list as text.
package iaik.xml.crypto.xades.impl.dom.properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class OtherRefImpl extends AnyType {
  public OtherRefImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getContent() {
    return getNode().getTextContent();
  }
}
