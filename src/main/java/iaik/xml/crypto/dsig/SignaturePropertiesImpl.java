package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * SignaturePropertiesImpl implements an XML &lt;SignatureProperties&gt; element 
 * as in specified in [XMLDSIG].<br>
 * The SignatureProperties element holds one or more SignatureProperty 
 * elements. Each SignatureProperty element contains an additional 
 * information item concerning the generation of the signature, 
 * such as the date and time of signing or the serial number 
 * of a cryptographic hardware device used in signing.<br>
 * SignatureProperties can be referenced from a Reference in SignedInfo 
 * through Type="http://www.w3.org/2000/09/xmldsig#SignatureProperties".    
 */
public class SignaturePropertiesImpl extends XmldsigDOMStructure implements SignatureProperties {
  
  /**
   * The SignatureProperty elements.
   */ 
  protected List signatureProperties_;
  
  /**
   * The Id of this SignatureProperties element.
   */  
  protected String id_;
  
  /**
   * Cached class of the SignatureProperty implementation.
   */
  static Class signaturePropertyClass;
  

  /**
   * Creates a SignatureProperties element from an XML representation.
   * 
   * @param context The DOM sign/validate context.
   * @param node The 'SignatureProperties' element node.
   * @throws NullPointerException If any of the given parameters is null.
   * @throws MarshalException If the content of the element does not comply 
   * to the syntax of the schema. 
   */
  public SignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // Java requires super(node) to run first, so the context check can only follow it.
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    
    // putChildStructure adds to this list, so the list must exist before unmarshal runs.
    signatureProperties_ = new ArrayList();
    
    // unmarshal elements
    unmarshal(context);
    // At least one SignatureProperty child is required. Children of other types are dropped by
    // putChildStructure and do not count here.
    if (signatureProperties_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  

  /**
   * Creates a SignatureProperties element from a list of 
   * SignatureProperty elements and the Id of the element.
   * 
   * @param signatureProperties The list of SignatureProperty elements.
   * @param id The Id of the SignatureProperties element. can be null.
   * @throws NullPointerException If the given list is null.
   * @throws ClassCastException If the given list contains elements of wrong type.
   */  
  public SignaturePropertiesImpl(List signatureProperties, String id) {
    // The element class is loaded by name on first use and cached in a static field. Each list
    // element is checked against it, which gives the ClassCastException named above.
    signatureProperties_ = Utils.copyList(signatureProperties, (signaturePropertyClass != null) ? signaturePropertyClass : (signaturePropertyClass = loadClass("iaik.xml.crypto.dsig.SignaturePropertyImpl")), "signatureProperties", false, false);
    // id may be null; marshalIDAttribute then creates no Id attribute.
    id_ = id; 
  }
  

  /**
   * @see javax.xml.crypto.XMLStructure#getLocalName()
   */
  public String getLocalName()  {
    return "SignatureProperties";
  }


  /**
   * Returns the Id.
   * 
   * @return The Id. Returns null if elements does not contain the Id.
   */
  public String getId() {
    return id_;
  }  
  
  
  /**
   * Returns the list of SignatureProperty elements.
   * 
   * @see javax.xml.crypto.dsig.SignatureProperties#getProperties()
   */
  public List getProperties() {
    // This is a read-only view over the live list, so children added later by putChildStructure
    // are visible through it.
    return Collections.unmodifiableList(signatureProperties_);
  }

  
  /**
   * Returns all data structures covered by this data structure.
   * This method does not include this structure in the returned List, 
   * but includes all substructures.
   * 
   * @return The list of all substructures.
   */
  protected List getChildStructures() {
  	// A new list is returned each time, so callers may add to it without changing
  	// signatureProperties_.
  	List childStructures = new ArrayList();
  	if (!signatureProperties_.isEmpty()) {
  		childStructures.addAll(signatureProperties_);
  	}
    return childStructures;
  }
  
  
  /**
   * Puts the given child structure in this data structure.
   * 
   * @param childStructure The child structure.
   */  
  protected void putChildStructure(DOMStructure childStructure) {
    // Every child reaches the superclass, but only SignatureProperty children are recorded here;
    // all others are left out of getProperties.
    super.putChildStructure(childStructure);
    
    if (childStructure instanceof SignatureProperty) {
      signatureProperties_.add(childStructure);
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
    // The Id attribute has no namespace and is only returned here, not attached to element. No
    // attribute is created when id_ is null.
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
    // The superclass handles its attributes first; id_ is then replaced by whatever
    // unmarshalIDAttribute yields for "Id".
    super.unmarshalAttributes(attributes, context);
    
    // unmarshal Id attribute
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  
  /**
   * Loads a class.
   * 
   * @param className The full qualified class name.
   * @return Returns the class instance.
   * @throws NoClassDefFoundError If the class could not be loaded.
   */
  static Class loadClass(String className) { 
    try {
      // A missing class is turned into NoClassDefFoundError, an Error that is not caught by
      // handlers for Exception.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }

}
