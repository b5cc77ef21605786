// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.IdentifierImpl: called members only, written from the
// callers; the XAdES Identifier element (a URI, with an optional Qualifier OIDAsURI / OIDAsURN).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class IdentifierImpl extends XadesDOMStructure implements Identifier {
  private Qualifier qualifier_;
  private String uri_;

  public IdentifierImpl(Qualifier qualifier, String uri) {
    if (uri == null) throw new NullPointerException("Argument 'uri' must not be null.");
    qualifier_ = qualifier;
    uri_ = uri;
  }

  public IdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "Identifier";
  }

  public String getURI() {
    return uri_;
  }

  public Qualifier getQualifier() {
    return qualifier_;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (qualifier_ != null) element.setAttributeNS(null, "Qualifier", qualifier_.toString());
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) DOMUtils.addTextToElement(e, uri_);
    return e;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr q = (Attr) attributes.getNamedItemNS(null, "Qualifier");
    // A Qualifier other than the two values XAdES defines, OIDAsURI and OIDAsURN, is read here as
    // null with no MarshalException.
    if (q != null)
      qualifier_ = Qualifier.OID_AS_URI.toString().equals(q.getValue()) ? Qualifier.OID_AS_URI
          : Qualifier.OID_AS_URN.toString().equals(q.getValue()) ? Qualifier.OID_AS_URN : null;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    uri_ = DOMUtils.getAllTextFromChildren(node).trim();
  }
}
