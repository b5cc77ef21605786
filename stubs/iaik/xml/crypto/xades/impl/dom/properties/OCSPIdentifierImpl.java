// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl: called members only, written from
// the callers; the XAdES OCSPIdentifier element (URI attribute, ResponderID ByName / ByKey, ProducedAt), also the
// URI reference by which the OCSP response is dereferenced.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OCSPIdentifierImpl extends XadesDOMStructure implements OCSPIdentifier, URIReference {
  private String name_;
  private byte[] key_;
  private Date producedAt_;
  private String uri_;

  public OCSPIdentifierImpl(String responderName, Date producedAt, String uri) {
    name_ = responderName;
    producedAt_ = producedAt;
    uri_ = uri;
  }

  public OCSPIdentifierImpl(byte[] responderKeyHash, Date producedAt, String uri) {
    key_ = responderKeyHash.clone();
    producedAt_ = producedAt;
    uri_ = uri;
  }

  public OCSPIdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "OCSPIdentifier";
  }

  public String getURI() {
    return uri_;
  }

  public String getType() {
    return null;
  }

  public Date getProducedAt() {
    return producedAt_;
  }

  public ResponderID getResponderId() {
    return new ResponderID() {
      public String byName() {
        return name_;
      }

      public byte[] byKey() {
        return key_ == null ? null : key_.clone();
      }
    };
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) {
      if (uri_ != null) e.setAttributeNS(null, "URI", uri_);
      Element r = XadesText.add(context, e, getNamespace(), "ResponderID", null);
      if (name_ != null) XadesText.add(context, r, getNamespace(), "ByName", name_);
      else XadesText.add(context, r, getNamespace(), "ByKey", Base64.getEncoder().encodeToString(key_));
      GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      c.setTime(producedAt_);
      try {
        XadesText.add(context, e, getNamespace(), "ProducedAt", DatatypeFactory.newInstance().newXMLGregorianCalendar(c).toXMLFormat());
      } catch (javax.xml.datatype.DatatypeConfigurationException ex) {
        throw new MarshalException(ex);
      }
    }
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    uri_ = node.hasAttribute("URI") ? node.getAttribute("URI") : null;
    Element r = XadesText.child(node, "ResponderID");
    if (r != null) {
      name_ = XadesText.text(r, "ByName");
      String key = XadesText.text(r, "ByKey");
      key_ = key == null ? null : Base64.getMimeDecoder().decode(key);
    }
    try {
      producedAt_ = DatatypeFactory.newInstance().newXMLGregorianCalendar(XadesText.text(node, "ProducedAt")).toGregorianCalendar().getTime();
    } catch (Exception ex) {
      throw new MarshalException("Invalid ProducedAt", ex);
    }
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
