// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.ClaimedRoleImpl: written from the callers of the XAdES API;
// the XAdES ClaimedRole element (any content).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.ClaimedRole;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class ClaimedRoleImpl extends XadesPropertyContainer implements ClaimedRole {
  public ClaimedRoleImpl(List content) {
    super(null, (XMLStructure[]) content.toArray(new XMLStructure[0]));
  }

  public ClaimedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "ClaimedRole";
  }

  public List getContent() {
    return children_;
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
    for (int i = 0; i < childNodes.getLength(); i++) children_.add(new javax.xml.crypto.dom.DOMStructure(childNodes.item(i)));
  }
}
