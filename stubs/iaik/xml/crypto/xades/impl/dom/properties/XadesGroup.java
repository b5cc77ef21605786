// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.XadesGroup: called members only, written from the callers;
// a XAdES wrapper element holding a list of structures (CertRefs, CRLRefs, CRLValues).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class XadesGroup extends XadesPropertyContainer {
  private final String localName_;

  public XadesGroup(String localName, List children) {
    super(null, (XMLStructure[]) children.toArray(new XMLStructure[0]));
    localName_ = localName;
  }

  public XadesGroup(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
    localName_ = node.getLocalName();
  }

  public String getLocalName() {
    return localName_;
  }

  public List getChildren() {
    return children_;
  }
}
