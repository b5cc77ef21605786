// Part of the stand-ins for IAIK's iaik.xml.crypto.dsig classes: the common base of the ds: elements with an optional
// Id attribute (Signature, SignatureValue, Reference), in the first commit's DOMStructure frame.
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

abstract class IdentifiedStructure extends XmldsigDOMStructure {
  protected String id_;

  IdentifiedStructure() {
  }

  IdentifiedStructure(Node node) {
    super(node);
  }

  public String getId() {
    return id_;
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    if (id_ == null) return null;
    Attr attr = element.getOwnerDocument().createAttributeNS(null, "Id");
    attr.setValue(id_);
    return attr;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }
}
