package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An implementation of {@link ObjectIdentifier}.
 */
public class ObjectIdentifierImpl extends XadesDOMStructure 
  implements ObjectIdentifier {
  
  /**
   * The local name.
   */
  private String localName = "ObjectIdentifier";
  
  /**
   * The contained {@link Identifier}.
   */
  private IdentifierImpl identifier;

  /**
   * The description.
   */
  private String description;

  /**
   * The <code>DocumentationReferences</code>.
   */
  private DocumentationReferencesImpl documentationReferences;


  /**
   * Creates an instance of <code>ObjectIdentifierImpl</code> by using the given 
   * parameters.
   * @param context the <code>DOMCryptoContext</code>.
   * @param node a <code>javax.xml.crypto.dom.DOMStructure</code> containing 
   * the <code>ObjectIdentifier</code> element to unmarshal.
   * @throws MarshalException if unmarshalling of DOM node failed.
   */
  public ObjectIdentifierImpl(DOMCryptoContext context, Node node) 
      throws MarshalException {
    
    super(node);    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
            
    unmarshal(context);
    
    // Identifier is the only mandatory child. Description and DocumentationReferences are
    // optional.
    if (this.identifier == null) {
      throw new MarshalException("The content of element '" + node +
          "' is not complete.");
    }
  }


  /**
   * Creates an instance of <code>ObjectIdentifierImpl</code> by using the given 
   * parameters.
   * @param identifier the identifier of the object.
   * @param qualifier the qualifier of the identifier.
   * @param description the description of the object (may be 
   * <code>null</code>).
   * @param documentationReferences the <code>List</code> of 
   * <code>DocumentationReferenceImpl</code>s (may be <code>null</code>).
   */
  public ObjectIdentifierImpl(String identifier, Identifier.Qualifier qualifier,
      String description, List documentationReferences) {
    
    if (identifier == null) {
      throw new NullPointerException("Argument 'identifier' must not be"
          + " null");
    }
    
    // The qualifier is passed on without a null check.
    this.identifier = new IdentifierImpl(qualifier, identifier);
    this.description = description;
    
    // An empty reference list is treated like null, so no empty DocumentationReferences element is
    // marshalled.
    if ((documentationReferences != null)
        && !documentationReferences.isEmpty()) {
      this.documentationReferences = 
        new DocumentationReferencesImpl(documentationReferences);
    }
  }


  /**
   * Returns the object description.
   * @return the object description.
   */
  public String getDescription() {
    return this.description;
  }


  /**
   * Returns a <code>List</code> of <code>DocumentationReferenceImpl</code>s.
   * @return a <code>List</code> of <code>DocumentationReferenceImpl</code>s.
   */
  public List getDocumentationReferences() {
    // Returns null rather than an empty list when there are no references.
    return (this.documentationReferences != null) ? 
        this.documentationReferences.getReferences() : null;
  }


  /**
   * Returns the {@link Identifier}.
   * @return the {@link Identifier}.
   */
  public Identifier getIdentifer() {
    // Returns the same object as getIdentifier.
    return this.identifier;
  }
  
  
  public Identifier getIdentifier() {
    return this.identifier;
  }
  
  
  /**
   * Returns the <code>Qualifier</code> of {@link Identifier}.
   * @return the <code>Qualifier</code> of {@link Identifier}.
   */
  public Identifier.Qualifier getQualifier() {
    return this.identifier.getQualifier();
  }
  

  /**
   * Returns the local name.
   * @return the local name.
   */
  public String getLocalName() {
    return this.localName;
  }
  
  
  /**
   * Sets the local name.
   * @param localName the local name.
   */
  public void setLocalName(String localName) {
    // Lets this structure be written under an element name other than ObjectIdentifier; unmarshal
    // also sets it from the parsed node.
    this.localName = localName;
  }


  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {

    // Children are appended in the order Identifier, Description, DocumentationReferences, and the
    // steps below keep that order.
    Node lastNode = super.marshal(context, parent, nextSibling);    
    // Only the base registration is needed here, since the field already holds this identifier.
    super.putChildStructure(this.identifier);
    this.identifier.marshal(context, getNode(), null);
    
    if (this.description != null) {
      // create a new Description element      
      Document ownerDoc = DOMUtils.getOwnerDocument(parent);
      // The XAdES 1.3.2 prefix is taken from the context, falling back to its default prefix.
      String xadesPrefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
          context.getDefaultNamespacePrefix()); 
      Element descriptionElement = ownerDoc.createElementNS(
          "http://uri.etsi.org/01903/v1.3.2#", 
          getQualifiedName(xadesPrefix, "Description"));
      DOMUtils.addTextToElement(descriptionElement, this.description);
      
      lastNode.appendChild(descriptionElement);
      
      // A namespace declaration is added only when the prefix is not already bound in scope.
      if (!isNSDeclInScope(xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#")) {
        DOMUtils.createNSDeclAttribute(context, descriptionElement, 
            "http://uri.etsi.org/01903/v1.3.2#");
      }
    }
    
    if (this.documentationReferences != null) {
      super.putChildStructure(this.documentationReferences);
      this.documentationReferences.marshal(context, getNode(), null);
    }
    
    return lastNode;
  }
  
  
  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext domContext) 
      throws MarshalException {
    
    if (nodes == null) {
      return;
    }
    
    for (int i = 0; i < nodes.getLength(); i++) {
      Node nodeItem = nodes.item(i);
      if (nodeItem.getNodeType() == Node.ELEMENT_NODE) {
        // Elements in other namespaces are skipped.
        if (!"http://uri.etsi.org/01903/v1.3.2#".equals(nodeItem.getNamespaceURI())) {
          continue;
        }
        
        // Description is plain text, so it is read directly instead of through getInstance.
        if (nodeItem.getLocalName().equals("Description")) {
          this.description = DOMUtils.getAllTextFromChildren((Element) nodeItem);
        } else {
          // Elements that getInstance does not map are ignored.
          DOMStructure xadesStructure = getInstance(nodeItem, domContext);
          if (xadesStructure != null) {
            putChildStructure(xadesStructure);
          }
        }
      }  
    }   
  }


  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) {
    super.putChildStructure(childStructure);
    
    if (childStructure instanceof IdentifierImpl) {
      this.identifier = (IdentifierImpl) childStructure;
    } else if (childStructure instanceof DocumentationReferencesImpl) {
      this.documentationReferences = (DocumentationReferencesImpl) childStructure;
    } 
  }
  
  
 /* (non-Javadoc)
  * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#unmarshal(javax.xml.crypto.dom.DOMCryptoContext)
  */
  public void unmarshal(DOMCryptoContext domContext) throws MarshalException {   

    super.unmarshal(domContext);

    // The element's actual local name is kept, so marshal writes back the name that was read.
    setLocalName(getNode().getLocalName());
  }
  
}
