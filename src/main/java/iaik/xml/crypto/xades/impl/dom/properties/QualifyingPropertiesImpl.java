package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An implementation of {@link QualifyingProperties}.
 */
public class QualifyingPropertiesImpl extends XadesDOMStructure
  implements QualifyingProperties {

  /**
   * The contained {@link SignedProperties}.
   */
  private SignedPropertiesImpl signedProperties;
  
  /**
   * The {@link UnsignedProperties}.
   */
  private UnsignedPropertiesImpl unsignedProperties;

  /**
   * The signature targeted by the enclosed properties.
   */
  private XMLSignatureImpl targetSignature;
  
  /**
   * The target URI.
   */
  private URI target;
  
  /**
   * The element identifier.
   */
  private String elementId;
  
  
  /**
   * Creates an instance of <code>QualifyingPropertiesImpl</code> by using the 
   * given parameters.
   * @param context the <code>DOMCryptoContext</code>.
   * @param node a <code>javax.xml.crypto.dom.DOMStructure</code> containing 
   * the <code>QualifyingProperties</code> element to unmarshal.
   * @throws MarshalException if unmarshalling of DOM node failed.
   */
  public QualifyingPropertiesImpl(DOMCryptoContext context, Node node) 
    throws MarshalException {
    
    super(node);    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);    
  }

  
  /**
   * Creates an instance of <code>QualifyingPropertiesImpl</code> by using the 
   * given parameters.
   * @param signedProperties the {@link SignedProperties}
   * @param unsignedProperties the {@link UnsignedProperties}
   * @param target the target URI this properties belong to.
   * @param elementId the elementId of the {@link QualifyingProperties}.
   */
  public QualifyingPropertiesImpl(
      SignedPropertiesImpl signedProperties,
      UnsignedPropertiesImpl unsignedProperties, String target, 
      String elementId) {
    
    // Both property sets may be null. getChildStructures skips whichever is absent.
    this.signedProperties = signedProperties;    
    this.unsignedProperties = unsignedProperties;    
    
    if (target == null) {
      throw new NullPointerException("Argument 'target' must not be null");
    }
    // Target must be a same-document URI; setTarget throws IllegalArgumentException otherwise.
    setTarget(target);
    this.elementId = elementId;
  }
  

  /**
   * Sets the target URI.
   * @param target the target URI.
   */
  private void setTarget(String target) {
    // check the given value
    try {
      this.target = new URI(target);
      if (!this.target.isReference()) {
        throw new IllegalArgumentException(target 
            + " has to be a same-document URI. " +
        "cf. ETSI TS 101 903 V1.3.2 section 6.2");
      }
    } catch (URIException urie) {
      // URIException becomes an unchecked exception; unmarshalAttributes reports it as a
      // MarshalException.
      throw new IllegalArgumentException(target + " is not a valid Target URI");
    }
  }

  
  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.QualifyingProperties#getSignedProperties()
   */
  public SignedProperties getSignedProperties() {
    return this.signedProperties;
  }


  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.QualifyingProperties#getUnsignedProperties()
   */
  public UnsignedProperties getUnsignedProperties() {
    return this.unsignedProperties;
  }
    

  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.QualifyingProperties#getTarget()
   */
  public String getTarget() {
    return this.target.toString();
  }
  
  
  /**
   * Returns the signature targeted by the enclosed properties.
   * @return the targeted signature.
   * @throws XMLSignatureException if the signature cannot be determined.
   */
  protected XMLSignatureImpl getTargetSignature() throws XMLSignatureException {
    // Without an explicitly set signature, the enclosing signature is looked up in the tree on
    // every call; the result is not stored.
    if (this.targetSignature == null) {
      // determine targeted signature from tree 
      return getParentSignatureOf(this);
    }
    
    return this.targetSignature;
  }


  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.QualifyingProperties#getId()
   */
  public String getId() {
    return this.elementId;
  }
  
  
  /**
   * Returns the local name.
   * @return the local name.
   */
  public String getLocalName() {
    return "QualifyingProperties";
  }


  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {

    Node retNode = super.marshal(context, parent, nextSibling);
        
    return retNode;
  }   
 
  
  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element parent) 
      throws MarshalException {
    
    super.marshalAttributes(context, parent);
    
    Document ownerDoc = DOMUtils.getOwnerDocument(parent);
    // Target is unqualified, matching the null-namespace lookup in unmarshalAttributes.
    Attr targetAttr = ownerDoc.createAttributeNS("", "Target");
    targetAttr.setValue(this.target.toString());  
    parent.setAttributeNodeNS(targetAttr);
  }
  
  
  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
    
    // The Id attribute is created but not attached to parent here. It is returned, and null is
    // returned when no elementId is set.
    super.marshalIDAttribute(context, parent);

    Attr idAttr = null;

    if (this.elementId != null) {
      // insert an Id attribute
      Document ownerDoc = DOMUtils.getOwnerDocument(parent);
      idAttr = ownerDoc.createAttributeNS("", "Id");
      idAttr.setValue(this.elementId);
    }
    
    return idAttr;
  }
    

  /*
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, 
      DOMCryptoContext context) throws MarshalException {

    // Id and Target are read before the superclass handles the remaining attributes.
    this.elementId = unmarshalIDAttribute(attributes, context, "Id");
    
    // get the target attribute
    Attr targetAttr = (Attr) attributes.getNamedItemNS(null, "Target");
    
    // The parsed Target goes through the same same-document check as the constructor.
    if (targetAttr == null) {
      throw new MarshalException("Missing Target attribute");
    }
    try {
      setTarget(targetAttr.getValue());
    } catch (IllegalArgumentException e) {
      throw new MarshalException(e.getMessage(), e);
    }
    
    super.unmarshalAttributes(attributes, context);
    
  }
  

  /**
   * Returns the child structures contained.
   * @return the child structures contained.
   */
  protected List getChildStructures() {
    // SignedProperties always comes before UnsignedProperties in the child order.
    List childStructures = super.getChildStructures();
    
    // add signedProperties if present
    if (this.signedProperties != null) {
      childStructures.add(this.signedProperties);
    }

    // add unsignedProperties if present
    if (this.unsignedProperties != null) {
      childStructures.add(this.unsignedProperties);
    }
    
    return childStructures;    
  }
  
  
  /**
   * Puts the given {@link DOMStructure}.
   * @param childStructure the {@link DOMStructure} to put.
   */
  protected void putChildStructure(DOMStructure childStructure) {
    super.putChildStructure(childStructure);
    
    if (childStructure instanceof SignedPropertiesImpl) {
      this.signedProperties = (SignedPropertiesImpl) childStructure;
    } else if (childStructure instanceof UnsignedPropertiesImpl) {
      this.unsignedProperties = (UnsignedPropertiesImpl) childStructure;
    } 
  }  
  
  
  /**
   * Appends the given unsigned properties and marshals them if this
   * structure has already been marshalled.
   * @param unsignedProperties the unsigned properties to append.
   * @param context the <code>DOMCryptoContext</code>.
   * @throws MarshalException if marshalling failed.
   * @throws XMLSignatureException if unsigned properties are already present.
   */
  public void appendUnsignedProperties(
      UnsignedPropertiesImpl unsignedProperties, DOMCryptoContext context) 
      throws MarshalException, XMLSignatureException {

    // Only one UnsignedProperties may exist; a second append is refused rather than replacing the
    // first.
    if (this.unsignedProperties != null) {
      throw new XMLSignatureException("UnsignedProperties are already present");
    }
    
    // This sets the unsignedProperties field that the marshal call below uses.
    putChildStructure(unsignedProperties);

    // A state_ of 1 or more counts as already marshalled, so the new child is written straight
    // into the existing element.
    if (this.state_ >= STATE_MARSHALED) {
      this.unsignedProperties.marshal(context, getNode(), null);
    }
  }

}
