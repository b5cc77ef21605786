package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Default implementation of the generic {@link KeyInfo} interface.
 */
public class KeyInfoImpl extends DOMStructure implements KeyInfo {

  /**
   * The local name of the root element of this XMLStructure.
   */
  protected String localname = "KeyInfo";

  /**
   * The namespace URI of the root element.
   */
  protected String namsepace = XMLSignature.XMLNS;

  /**
   * The XML Signature ID attribute on the KeyInfoType element.
   */
  protected String id_;

  /**
   * The content of this KeyInfo.
   */
  protected List content_;

  /**
   * Default constructor. Creates an unitalized KeyInfoImpl.
   */
  protected KeyInfoImpl() {
    // Creates an empty instance; no content list is allocated here, so a caller must set content_
    // before any child is added.
    super();
  }

  /**
   * Creates a KeyInfoImpl from the specified Node/Element.
   * 
   * @param node
   *          the DOM Node/ Element.
   */
  protected KeyInfoImpl(Node node) {
    // Binds to the node without reading it and leaves content_ unset; putChildStructure would fail
    // until a list is assigned.
    super(node);
  }

  /**
   * Creates a new KeyInfoImpl holding the specified content.
   * 
   * @param content
   *          list of XMLStructures.
   * @param id
   *          the ID attribute.
   */
  public KeyInfoImpl(List content, String id) {
    content_ = Utils.copyList(content, XMLStructure.class, "content", false, false);
    id_ = id;
  }

  /**
   * Creates a KeyInfo from a KeyInfo element.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param element
   *          the KeyInfo element.
   * 
   * @throws MarshalException
   *           if a problem occurs during parsing.
   * @throws NullPointerException
   *           if <code>context</code> is <code>null</code>
   */
  public KeyInfoImpl(DOMCryptoContext context, Node element)
      throws MarshalException {
    super(element);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // The list must exist before unmarshal, because parsing adds each child through
    // putChildStructure, which appends to content_.
    content_ = new ArrayList();
    unmarshal(context);
    // Only element children are collected, so a KeyInfo holding just text, comments or whitespace
    // ends up empty and is rejected here.
    if (content_.isEmpty()) {
      throw new MarshalException("The content of element '" + element
          + "' is not complete.");
    }
  }

  /**
   * Returns the local name of the root element.
   * 
   * @return the local name of the root element.
   */
  public String getLocalName() {
    return localname;
  }

  /**
   * Sets the local name of the root element.
   * 
   * @param localname
   *          the local name of the root element.
   */
  public void setLocalname(String localname) {
    this.localname = localname;
  }

  /**
   * Returns the namespace URI of the root element.
   * 
   * @return the namespace URI of the root element.
   */
  public String getNamespace() {
    return namsepace;
  }

  /**
   * Sets the namespace URI of the root element.
   * 
   * @param namsepace
   *          the namespace URI of the root element.
   */
  public void setNamsepace(String namsepace) {
    this.namsepace = namsepace;
  }

  /**
   * Returns the content of this KeyInfo as an unmodifiable list.
   * 
   * @return the content of this KeyInfo.
   */
  public List getContent() {
    // This is a read-only view of the live list, so children added later through putChildStructure
    // show up in it.
    return Collections.unmodifiableList(content_);
  }

  /**
   * Returns the ID attribute of the KeyInfo element.
   * 
   * @return the ID attribute of the KeyInfo element.
   */
  public String getId() {
    return id_;
  }

  /**
   * Marshals the XML attributes and namespace declarations of this KeyInfo.
   * 
   * @param context
   *          the context for XML marshaling.
   * @param element
   *          the DOM Node/ Element associated with this XMLStructure.
   * 
   * @throws MarshalException
   *           if a problem occurs during marshaling.
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {
    super.marshalAttributes(context, element);
  }

  /**
   * Marshals the XML ID attribute of this KeyInfo if set.
   * 
   * @param context
   *          the context for XML marshaling.
   * @param element
   *          the DOM element to marshal the attribute to.
   * 
   * @return the ID attribute as an Attr Node of the surrounding owner document
   *         of the specified Element or <code>null</code> if ID attribute is
   *         not set.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);

    // Marshal the Id attribute if set.
    if (id_ != null) {
      Document owner = element.getOwnerDocument();
      // The empty namespace URI makes Id an unqualified attribute. It is only created and returned
      // here, not set on the element.
      Attr attr = owner.createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;

  }

  /**
   * Unmarshals the XML attributes of this KeyInfo.
   * 
   * @param map
   *          the NamedNodeMap containing the XML attribute Nodes.
   * @param context
   *          the context for XML unmarshaling.
   * 
   * @throws MarshalException
   *           if a problem occurs during unmarshaling.
   */
  protected void unmarshalAttributes(NamedNodeMap map,
      DOMCryptoContext context)
      throws MarshalException {

    super.unmarshalAttributes(map, context);

    // The base class reads its attributes first; the Id value is taken from the same attribute
    // map.
    id_ = unmarshalIDAttribute(map, context, "Id");
  }

  /**
   * Adds the specified child structure to this XMLStructure.
   * 
   * @param structure
   *          the child structure.
   */
  protected void putChildStructure(DOMStructure structure) {
    super.putChildStructure(structure);
    // Every child reaches content_ through here, including unknown elements wrapped during
    // parsing.
    content_.add(structure);
  }

  /**
   * Returns all child structures in document order.
   */
  protected List getChildStructures() {
    // The list from the base class is extended in place, with content_ following in insertion
    // order. After parsing, that order is document order.
    List result = super.getChildStructures();
    result.addAll(content_);
    return result;
  }

  /**
   * Unmarshal the sub elements of this KeyInfo.
   * 
   * @param nl
   *          NodeList containing the Node/Element childs.
   * @param context
   *          the context for XML unmarshaling.
   * 
   * @throws MarshalException
   *           if a problem occurs during unmarshaling.
   */
  protected void unmarshalStructures(NodeList nl, DOMCryptoContext context)
      throws MarshalException {

    if (nl == null) {
      return;
    }

    // Known elements become IAIK structures, all others are wrapped.
    for (int i = 0; i < nl.getLength(); i++) {

      Node current = nl.item(i);

      if (current.getNodeType() == Node.ELEMENT_NODE) {

        // default processing.
        DOMStructure child = getInstance(current, context);
        if (child != null) {
          putChildStructure(child);
        } else {
          putChildStructure(wrapNode(current));
        }
      }
    }

  }

  /**
   * {@inheritDoc}
   * <p>
   * Additionally takes over the local name and namespace URI of the
   * unmarshaled element.
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element)
      throws MarshalException {

    super.unmarshalElement(context, element);

    // These come from the parsed element rather than the defaults, so getLocalName and
    // getNamespace report what was actually read.
    localname = element.getLocalName();
    namsepace = element.getNamespaceURI();
  }

  /**
   * Marshals this KeyInfo to the specified parent element.
   * <p>
   * <b>Note:</b> The marshalled XMLStructure must fit into the context of the
   * specified parent.
   * 
   * @param parent
   *          the parent element where the generated XML Structure will be
   *          appended to.
   * @param context
   *          the context for XML marshaling.
   * 
   * @throws NullPointerException
   *           if <code>parent</code> is <code>null</code>.
   * @throws MarshalException
   *           if a problem occurs during marshaling.
   */
  public void marshal(XMLStructure parent, XMLCryptoContext context)
      throws MarshalException {
    if (parent == null) {
      throw new NullPointerException("Argument 'parent' must not be null.");
    }

    // The cast happens before the instanceof test. A parent that is not a
    // javax.xml.crypto.dom.DOMStructure fails with ClassCastException, and context must be a
    // DOMCryptoContext.
    org.w3c.dom.Node parentNode = ((javax.xml.crypto.dom.DOMStructure) parent)
        .getNode();

    if (parent instanceof DOMStructure) {
      // Only IAIK structures are recorded as the parent; plain DOM parents just supply their node.
      setParentStructure((DOMStructure) parent);
    }

    // A null next sibling appends the KeyInfo as the last child of the parent node.
    marshal((DOMCryptoContext) context, parentNode, null);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Overriden for public access.
   */
  public DOMStructure getParentStructure() {
    return super.getParentStructure();
  }

}
