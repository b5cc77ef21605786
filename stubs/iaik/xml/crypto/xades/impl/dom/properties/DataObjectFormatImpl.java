// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.DataObjectFormatImpl: written from the callers of the XAdES API;
// the XAdES DataObjectFormat (ObjectReference attribute, Description, ObjectIdentifier, MimeType, Encoding).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.ObjectIdentifier;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataObjectFormatImpl extends XadesPropertyContainer implements DataObjectFormat {
  private String objectReference_, description_, mimeType_, encoding_;

  public DataObjectFormatImpl(String objectReference, ObjectIdentifier objectIdentifier, String mimeType, String description,
      String encoding) {
    super(null, objectIdentifier);
    objectReference_ = objectReference;
    mimeType_ = mimeType;
    description_ = description;
    encoding_ = encoding;
  }

  public DataObjectFormatImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "DataObjectFormat";
  }

  public String getDescription() {
    return description_;
  }

  public String getMIMEType() {
    return mimeType_;
  }

  public String getEncoding() {
    return encoding_;
  }

  public ObjectIdentifier getObjectIdentifier() {
    return (ObjectIdentifier) child(ObjectIdentifier.class);
  }

  /** The ObjectReference attribute ("#" + the Id of the ds:Reference this format describes). */
  public javax.xml.crypto.URIReference getObjectReference() {
    return new javax.xml.crypto.URIReference() {
      public String getURI() {
        return objectReference_;
      }

      public String getType() {
        return null;
      }
    };
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    element.setAttributeNS(null, "ObjectReference", objectReference_);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    boolean fresh = getNode() == null;
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (fresh) {
      if (description_ != null) e.insertBefore(XadesText.add(context, e, getNamespace(), "Description", description_), e.getFirstChild());
      if (mimeType_ != null) XadesText.add(context, e, getNamespace(), "MimeType", mimeType_);
      if (encoding_ != null) XadesText.add(context, e, getNamespace(), "Encoding", encoding_);
    }
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    objectReference_ = node.getAttribute("ObjectReference");
    description_ = XadesText.text(node, "Description");
    mimeType_ = XadesText.text(node, "MimeType");
    encoding_ = XadesText.text(node, "Encoding");
  }
}
