package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the implementation of the XMLObject interface. XMLObject
 * represents an Object element as defined in the W3C Recommendation for
 * XML-Signatures.
 * 
 * @see javax.xml.crypto.dsig.XMLObject
 * 
 */
public class XMLObjectImpl extends XmldsigDOMStructure implements XMLObject {

  /**
   * The content of this object.
   */
  protected List content_;

  /**
   * The Id of this object.
   */
  protected String id_;

  /**
   * The mime type of this object.
   */
  protected String mimeType_;

  /**
   * The encoding of this object.
   */
  protected String encoding_;


  /**
   * Creates a new XMLObjectImpl.
   * 
   * @param context The context.
   * @param node The node to unmarshal from.
   * @throws MarshalException Is thrown if unmarshalling fails.
   */
  public XMLObjectImpl(DOMCryptoContext context, Node node) throws MarshalException {

    super(node);

    // This is checked after super(node) but before any unmarshalling uses the context.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    // content_ must exist before unmarshal, because unmarshalling adds each child element to it
    // through putChildStructure. Moving this line below unmarshal would fail on the first child.
    this.content_ = new ArrayList();

    this.unmarshal(context);
  }


  /**
   * Creates a new XMLObjectImpl.
   * 
   * @param content The content of this object.
   * @param id The Id of this object.
   * @param mimeType The mime type of this object.
   * @param encoding The encoding of this object.
   */
  public XMLObjectImpl(List content, String id, String mimeType, String encoding) {
    this.content_ =
      Utils.copyList(content, XMLStructure.class, "content", true, true);
    this.id_ = id;
    this.mimeType_ = mimeType;
    this.encoding_ = encoding;
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName() {
    return "Object";
  }


  /**
   * @see javax.xml.crypto.dsig.XMLObject#getContent()
   */
  public List getContent() {
    return Collections.unmodifiableList(this.content_);
  }


  /**
   * @see javax.xml.crypto.dsig.XMLObject#getId()
   */
  public String getId() {
    return this.id_;
  }


  /**
   * @see javax.xml.crypto.dsig.XMLObject#getMimeType()
   */
  public String getMimeType() {
    return this.mimeType_;
  }


  /**
   * @see javax.xml.crypto.dsig.XMLObject#getEncoding()
   */
  public String getEncoding() {
    return this.encoding_;
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element parent)
    throws MarshalException {

    super.marshalAttributes(context, parent);

    Document doc = DOMUtils.getOwnerDocument(parent);
    Attr attribute;

    if (this.mimeType_ != null) {
      attribute = doc.createAttributeNS("", "MimeType");
      attribute.setValue(this.mimeType_);
      parent.setAttributeNodeNS(attribute);
    }

    if (this.encoding_ != null) {
      attribute = doc.createAttributeNS("", "Encoding");
      attribute.setValue(this.encoding_);
      parent.setAttributeNodeNS(attribute);
    }
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element target) {

    super.marshalIDAttribute(context, target);

    Attr attribute = null;
    if (this.id_ != null) {
      attribute = target.getOwnerDocument().createAttributeNS("", "Id");
      attribute.setValue(this.id_);
    }

    // The Id attribute is returned, not set on target, and the value from super is dropped. With
    // id_ null, the result is null.
    return attribute;
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalAttributes(
    NamedNodeMap namedNodeMap, DOMCryptoContext context)
    throws MarshalException {

    super.unmarshalAttributes(namedNodeMap, context);

    this.id_ = this.unmarshalIDAttribute(namedNodeMap, context, "Id");

    // A null namespace matches only attributes without a namespace. A MimeType or Encoding in some
    // namespace is ignored, and the field keeps its earlier value.
    Attr attribute = (Attr)namedNodeMap.getNamedItemNS(null, "MimeType");
    if (attribute != null) {
      this.mimeType_ = attribute.getValue();
    }
    attribute = (Attr)namedNodeMap.getNamedItemNS(null, "Encoding");
    if (attribute != null) {
      this.encoding_ = attribute.getValue();
    }
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context)
    throws MarshalException {

    // With no child list, the content stays empty.
    if (childNodes == null) {
      return;
    }

    Node childNode;
    DOMStructure childStructure;
    // Only element children become content, and text and comment nodes between them are dropped.
    // An element with no known structure is wrapped so it is still kept, and all children stay in
    // document order.
    for (int i = 0; i < childNodes.getLength(); i++) {
      childNode = childNodes.item(i);
      if (childNode.getNodeType() == Node.ELEMENT_NODE) {
        childStructure = DOMStructure.getInstance(childNode, context);
        if (childStructure != null) {
          this.putChildStructure(childStructure);
        } else {
          this.putChildStructure(DOMStructure.wrapNode(childNode));
        }
      }
    }
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  public void putChildStructure(DOMStructure structure) {
    super.putChildStructure(structure);
    // Each child is appended, so content keeps the order in which children were put.
    this.content_.add(structure);
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    List retVal = super.getChildStructures();
    retVal.addAll(this.content_);

    return retVal;
  }

}
