package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An implementation of the <code>OtherValues</code> element.
 */
public class OtherValuesImpl extends XadesDOMStructure {

  /**
   * The list of contained <code>OtherValue</code>.
   */
  protected List otherValues_ = new ArrayList();
  
  
  /**
   * Creates an instance of <code>OtherValuesImpl</code> by using the given 
   * parameters.
   * @param context the <code>DOMCryptoContext</code>.
   * @param node a <code>javax.xml.crypto.dom.DOMStructure</code> containing 
   * the <code>OtherValues</code> element to unmarshal.
   * @throws MarshalException if unmarshalling of DOM node failed.
   */
  public OtherValuesImpl(DOMCryptoContext context, Node node) 
    throws MarshalException {
    
    super(node);    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context); 
  }
  
  
  /**
   * Creates an instance of <code>OtherValuesImpl</code> by using the given 
   * parameters.
   * @param otherValues the other values (may be <code>null</code>).
   */
  public OtherValuesImpl(List otherValues) {
    // A null list leaves the empty default in place. A given list is kept by reference.
    if (otherValues != null) {
      otherValues_ = otherValues;
    }
  }
  
  
  /**
   * Returns a list of {@link XMLStructure}s.
   * @return the list of {@link XMLStructure}s.
   */
  public List getOtherValues() {
    // make unmodifiable!
    return Collections.unmodifiableList(this.otherValues_);
  }

  
  public String getLocalName() {
    return "OtherValues";
  }


  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {

    Node lastNode = super.marshal(context, parent, nextSibling);
    
    // Values of this library's DOMStructure marshal themselves under this node. javax DOMStructure
    // values have their node appended directly. Any other kind is rejected.
    for (Iterator i = this.otherValues_.iterator(); i.hasNext();) {
      XMLStructure xmlStructure = (XMLStructure) i.next();
      
      // marshal the structure
      if (xmlStructure instanceof DOMStructure) {
        DOMStructure domStructure = (DOMStructure) xmlStructure;
        super.putChildStructure(domStructure);
        domStructure.marshal(context, getNode(), null);
      } else if (xmlStructure instanceof javax.xml.crypto.dom.DOMStructure) {
        Node otherValueNode = ((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode();
        // A node owned by another document cannot be appended directly. importNode makes a deep
        // copy owned by this document, and that copy is appended.
        if (otherValueNode.getOwnerDocument() != lastNode.getOwnerDocument()) {
          otherValueNode = lastNode.getOwnerDocument().importNode(otherValueNode, true);
        }
        lastNode.appendChild(otherValueNode);
      } else {
        throw new MarshalException("XMLObject supports the DOM marshaling"
            + " mechanism only");
      }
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

        // Only OtherValue elements are handled, whatever their namespace. Other child elements are
        // ignored.
        if (nodeItem.getLocalName().equals("OtherValue")) {
          // OtherValue may be a Xades structure or an arbitrary element
          DOMStructure xadesStructure = getInstance(nodeItem, domContext);
          if (xadesStructure != null) {
            putChildStructure(xadesStructure);
          } else {
            // An element that getInstance cannot map is wrapped, so it is kept and reports its own
            // name and namespace.
            putChildStructure(new DOMStructure(nodeItem) {
              private final Node childNode = nodeItem;

              public String getLocalName() {
                return childNode.getLocalName();
              }

              public String getNamespace() {
                return childNode.getNamespaceURI();
              }
            });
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
    
    // Every child structure is added, with no type filter.
    this.otherValues_.add(childStructure);
  }
  
}
