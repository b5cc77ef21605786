package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SignaturePropertyImpl implements an XML &lt;SignatureProperty&gt; element 
 * as in specified in [XMLDSIG].<br>
 * The SignatureProperty element contains an additional information 
 * item concerning the generation of the signature, such as the 
 * date and time of signing, or the serial number of a cryptographic 
 * hardware device used in signing.<br>
 * SignatureProperty can be referenced from a Reference in SignedInfo 
 * through Type="http://www.w3.org/2000/09/xmldsig#SignatureProperty".    
 * 
 * @see javax.xml.crypto.dsig.XMLObject
 * @exceptionstrategy throws NullPointerException As specified.
 * @threadsafety none, 
 */
public class SignaturePropertyImpl extends XmldsigDOMStructure implements SignatureProperty {

  /**
   * The list of elements contained in this SignatureProperty element.
   */ 
  protected List content_;

  
  /** 
   * The Id of this SignatureProperty element. 
   */
  protected String id_;
  
  
  /** 
   * The Target attribute of this SignatureProperty element. 
   */
  protected String target_;
  
  
  /**
   * Cached class of javax.xml.crypto.XMLStructure.
   */
  static Class xmlStructureClass;
  
  
  /**
   * Creates a SignatureProperty element from an XML representation.
   * 
   * @param context The DOM sign/validate context.
   * @param node The 'SignatureProperty' element node.
   * @throws NullPointerException If any of the given parameters is null.
   * @throws MarshalException If the content of the element does not comply 
   * to the syntax of the schema. 
   */
  public SignaturePropertyImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // Java requires super(node) to run first, so the context check can only follow it.
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    
    // putChildStructure appends to content_, so the list must exist before unmarshal runs.
    content_ = new ArrayList();
    
    // unmarshal elements
    unmarshal(context);
    // Both content and Target are required. target_ is set only from the Target attribute in
    // unmarshalAttributes, so an element without one is rejected here.
    if (content_.isEmpty() || target_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  

  /**
   * Creates a SignatureProperty element from a list of 
   * elements, the Target URI and the Id of the element.
   * 
   * @param content The current list of properties.
   * @param id An ID for this object. The id can be null.
   * @param target A URI reference which identifies the target of this property. Must not be null.
   * @throws NullPointerException If the given list or target is null.
   * @throws ClassCastException If the given list contains elements of wrong type.
   */  
  public SignaturePropertyImpl(List content, String id, String target) {
    // The list is copied and type-checked before target is tested. If the list is bad and target
    // is also null, the ClassCastException is the one thrown.
    content_ = Utils.copyList(content, (xmlStructureClass != null) ? xmlStructureClass : (xmlStructureClass = loadClass("javax.xml.crypto.XMLStructure")), "content", false, false);
    id_ = id; 
    if (target == null) {
      throw new NullPointerException("Argument 'target' must not be null.");
    }
    target_ = target; 
  }
  

  /**
   * @see javax.xml.crypto.XMLStructure#getLocalName()
   */
  public String getLocalName()  {
    return "SignatureProperty";
  }


  /**
   * Returns the content.
   *  
   * @see javax.xml.crypto.dsig.SignatureProperty#getContent()
   */
  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  
  /**
   * Returns the URI which identifies the target.
   * 
   * @return The URI which identifies the target.
   * @see javax.xml.crypto.dsig.SignatureProperty#getTarget()
   */
  public String getTarget() {
    return target_;
  }
  

  /**
   * Returns the Id.
   * 
   * @return The Id. Returns null if no Id is set.
   */
  public String getId() {
    return id_;
  }  
  
  
  /** 
   * Appends the Target attribute to the given element.
   *  
   * @param context The DOM context.
   * @param element The element to append the Target attribute to.
   * @throws MarshalException If the marshalling failed.
   *  
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(DOMCryptoContext, Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    
    Document doc = DOMUtils.getOwnerDocument(element);
    // Both public constructors refuse a null target_, so for their instances the Target attribute
    // is always written.
    if (target_ != null) {
      // The attribute has no namespace, matching the null-namespace lookup in unmarshalAttributes.
      Attr attr = doc.createAttributeNS("", "Target");
      attr.setValue(target_);
      element.setAttributeNodeNS(attr);
    }
  }
  
  
  /** 
   * Creates the Id attribute for the given element.
   *  
   * @param context The DOM context.
   * @param element The element the Id attribute is created for.
   * @return Returns the created Id attribute, or null if no Id is set.
   *  
   * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(DOMCryptoContext, Element)
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id_ != null) {
      Document doc = element.getOwnerDocument();
      Attr attr = doc.createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;
  }
  
  
  /** 
   * Unmarshal the XML attributes.
   *  
   * @param attributes The attributes.
   * @param context The DOMCryptoContext.
   * 
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(NamedNodeMap, DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    
    // unmarshal Id attribute
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    
    // unmarshal Target attribute
    Attr targetAttr = (Attr) attributes.getNamedItemNS(null, "Target");
    // If Target is absent, target_ stays null, and the unmarshalling constructor then throws
    // MarshalException.
    if (targetAttr != null) {
      target_ = targetAttr.getValue();
    } 
  }
  
  
  /**
   * Puts the given child structure in this data structure.
   * 
   * @param childStructure The child structure.
   */  
  protected void putChildStructure(DOMStructure childStructure) {
    super.putChildStructure(childStructure);
    // Unlike SignaturePropertiesImpl, every child is kept, so content holds all element children.
    content_.add(childStructure);
  }
  
  
  /**
   * Returns all data structures covered by this data structure.
   * This method does not include this structure in the returned List, 
   * but includes all substructures.
   * 
   * @return The list of all substructures.
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    // The superclass list is extended rather than replaced, so its own substructures stay
    // included.
    List childStructures = super.getChildStructures();
    childStructures.addAll(content_);
    return childStructures;
  }
  
  
  /**
   * Unmarshal the child structures from the DOM tree node.
   *  
   * @param children The child nodes.
   * @param context The context for unmarshalling.
   * @throws MarshalException If the structure cannot be unmarshalled properly.
   */  
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    // A null list is treated as no children; the constructor then rejects the empty content.
    if (children == null) {
      return;
    }
    
    int length = children.getLength();
    DOMStructure newNode = null;
    for (int i = 0; i < length; i++) {
      Node child = children.item(i);
      // Only element children become content; text and comment nodes are skipped.
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        // An element with no registered structure type is wrapped through wrapNode instead, so no
        // element is lost and document order is kept.
        newNode = getInstance(child, context);
        if (newNode != null) {
          putChildStructure(newNode);
        } else {
        	putChildStructure(wrapNode(child));
        }
      }
    } 
  }  

  
  /**
   * Loads a class.
   * 
   * @param className The full qualified class name.
   * @return Returns the class instance.
   * @throws NoClassDefFoundError If the class could not be loaded.
   */
  static Class loadClass(String className) { 
    // A missing class is turned into NoClassDefFoundError, an Error that is not caught by handlers
    // for Exception.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }
  

}
