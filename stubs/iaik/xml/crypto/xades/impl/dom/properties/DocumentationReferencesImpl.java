// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.DocumentationReferencesImpl: called members only,
// written from the callers; the XAdES DocumentationReferences element (DocumentationReference URIs).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentationReferencesImpl extends XadesDOMStructure {
  private List references_;

  public DocumentationReferencesImpl(List references) {
    references_ = new ArrayList(references);
  }

  public DocumentationReferencesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "DocumentationReferences";
  }

  public List getReferences() {
    return references_;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null)
      for (Object r : references_) XadesText.add(context, e, getNamespace(), "DocumentationReference", r.toString());
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    references_ = new ArrayList();
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
      if ("DocumentationReference".equals(n.getLocalName())) references_.add(n.getTextContent().trim());
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
