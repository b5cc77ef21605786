// Stand-in for IAIK's XAdES SPURI structure (iaik.xml.crypto.xades.impl.dom.properties): written from the callers
// (QualifyingPropertiesFactory.newSPURI); the XAdES SPURI signature-policy qualifier, the policy's URL as text.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SPURIImpl extends XadesDOMStructure {
  private String uri_;

  public SPURIImpl(String uri) {
    if (uri == null) throw new NullPointerException("Argument 'uri' must not be null.");
    uri_ = uri;
  }

  public SPURIImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "SPURI";
  }

  public String getURI() {
    return uri_;
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = super.marshalElement(context, parent, nextSibling);
    DOMUtils.addTextToElement(e, uri_);
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    uri_ = DOMUtils.getAllTextFromChildren(node).trim();
  }
}
