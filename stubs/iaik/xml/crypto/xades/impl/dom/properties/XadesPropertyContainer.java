// Part of the stand-ins for IAIK's iaik.xml.crypto.xades.impl.dom.properties classes: the common base of the XAdES
// container elements (an optional Id and child structures in document order), in the first commit's DOMStructure frame.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

abstract class XadesPropertyContainer extends XadesDOMStructure {
  protected String id_;
  protected List children_ = new ArrayList();

  XadesPropertyContainer(String id, XMLStructure... children) {
    id_ = id;
    for (XMLStructure c : children) if (c != null) children_.add(c);
  }

  XadesPropertyContainer(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getId() {
    return id_;
  }

  /** The first child of the given type, or null. */
  protected Object child(Class type) {
    for (Object c : children_) if (type.isInstance(c)) return c;
    return null;
  }

  protected List children(Class type) {
    List l = new ArrayList();
    for (Object c : children_) if (type.isInstance(c)) l.add(c);
    return l;
  }

  protected List getChildStructures() {
    List l = super.getChildStructures();
    l.addAll(children_);
    return l;
  }

  protected void putChildStructure(DOMStructure child) {
    super.putChildStructure(child);
    if (children_ == null) children_ = new ArrayList();
    children_.add(child);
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
