// Part of the stand-ins for IAIK's iaik.xml.crypto.xades.impl.dom.properties classes: helpers for XAdES child
// elements holding text (in the XAdES or the XMLDSig namespace).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class XadesText {
  private XadesText() {
  }

  static Element add(DOMCryptoContext context, Element parent, String ns, String localName, String text) {
    String prefix = context.getNamespacePrefix(ns, ns.equals(javax.xml.crypto.dsig.XMLSignature.XMLNS) ? context.getDefaultNamespacePrefix() : null);
    Element e = parent.getOwnerDocument().createElementNS(ns, DOMStructure.getQualifiedName(prefix, localName));
    if (prefix != null && !prefix.isEmpty() && !ns.equals(parent.lookupNamespaceURI(prefix)))
      e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);
    else if ((prefix == null || prefix.isEmpty()) && !ns.equals(parent.lookupNamespaceURI(null)))
      e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", ns);
    parent.appendChild(e);
    if (text != null) DOMUtils.addTextToElement(e, text);
    return e;
  }

  static Element child(Node parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) return (Element) n;
    return null;
  }

  static String text(Node parent, String localName) {
    Element e = child(parent, localName);
    return e == null ? null : DOMUtils.getAllTextFromChildren(e).trim();
  }
}
