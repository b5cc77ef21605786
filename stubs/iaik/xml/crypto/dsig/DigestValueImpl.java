// Stand-in for IAIK's iaik.xml.crypto.dsig.DigestValueImpl: called members only, written from the callers; the
// ds:DigestValue element (Base64 of the digest), marshalled and unmarshalled in the first commit's DOMStructure frame.
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DigestValueImpl extends XmldsigDOMStructure {
  protected byte[] value_;

  public DigestValueImpl() {
  }

  public DigestValueImpl(byte[] value) {
    value_ = value == null ? null : value.clone();
  }

  public DigestValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "DigestValue";
  }

  public byte[] getDigestValue() {
    return value_ == null ? null : value_.clone();
  }

  /** Sets the value and writes it into the element if this is marshalled already. */
  public void appendValue(DOMCryptoContext context, byte[] value) {
    value_ = value.clone();
    Node n = getNode();
    if (n != null) writeValue(context, (Element) n);
  }

  private void writeValue(DOMCryptoContext context, Element e) {
    while (e.getFirstChild() != null) e.removeChild(e.getFirstChild());
    addBytesToElement(e, value_, context);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node n = super.marshal(context, parent, nextSibling);
    if (value_ != null && n.getFirstChild() == null) writeValue(context, (Element) n);
    return n;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    value_ = getBytesFromElement(node);
  }
}
