// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl: called members only,
// written from the callers; the XAdES EncapsulatedOCSPValue element (Base64 of a DER OCSPResponse).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncapsulatedOCSPValueImpl extends XadesDOMStructure implements EncapsulatedOCSPValue {
  private byte[] response_;
  private String id_;

  /**
   * The encoding argument is ignored in this stub, so no Encoding attribute is written or read,
   * although the XAdES EncapsulatedPKIDataType defines one.
   */
  public EncapsulatedOCSPValueImpl(byte[] ocspResponse, String id, String encoding) {
    response_ = ocspResponse.clone();
    id_ = id;
  }

  public EncapsulatedOCSPValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "EncapsulatedOCSPValue";
  }

  public byte[] getOCSPResponse() {
    return response_.clone();
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) addBytesToElement(e, response_, context);
    return e;
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    if (id_ == null) return null;
    Attr a = element.getOwnerDocument().createAttributeNS(null, "Id");
    a.setValue(id_);
    return a;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    response_ = getBytesFromElement(node);
  }
}
