/*
 * Filters a node iterator by skipping ds:Signature nodes and every node inside them: all
 * signatures when targetId is blank, only the one whose Id attribute equals targetId otherwise.
 * For a node that is not a Signature itself, its element ancestors are walked up looking for a
 * matching Signature. Nodes that are kept go into visitedNodes, so a node whose parent element was
 * already kept is accepted without walking again; this shortcut relies on parents being seen
 * before their children.
 */
package pl.pelritec.xml.filter;

import iaik.xml.filter.impl.dsig.FilterIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EnhancedSignatureFilterIterator extends FilterIterator {
  private static final Logger logger = LoggerFactory.getLogger(EnhancedSignatureFilterIterator.class);
  /**
   * Holds every kept node for the life of the iterator, so it grows with the input size.
   */
  private Set<Node> visitedNodes = new HashSet<Node>();
  private String targetId;
  
  public EnhancedSignatureFilterIterator(Iterator it, String targetId) {
    super(it);
    
    this.targetId = targetId;
  }

  @Override
  protected boolean skip(Object o){
    // Items that are not DOM nodes are never skipped.
    if(o instanceof Node){
      return isExcluded((Node)o);
    }
    return false;
  }
  
  private boolean isExcluded(Node node){
    
    // A ds:Signature element itself is dropped when targetId is blank or matches its Id.
    if("http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI())
        && "Signature".equals(node.getLocalName())
        && (!(StringUtils.isNotBlank(targetId)) || !(node instanceof Element)
            || targetId.equals(((Element)node).getAttribute("Id")))){
      // A node in the signature namespace named Signature that is not an Element is dropped as
      // well.
      return true;
    }
    
    Element parentElement = getParentElement(node);
    // A kept parent already had its ancestors checked, so the child is kept without repeating the
    // walk. For example, once an element is kept, each of its child text nodes is accepted here.
    if(visitedNodes.contains(parentElement)){
      visitedNodes.add(node);
      return false;
    }
    
    while(parentElement != null){
      if("http://www.w3.org/2000/09/xmldsig#".equals(parentElement.getNamespaceURI())
          && "Signature".equals(parentElement.getLocalName())){
        // With a blank targetId any Signature ancestor excludes the node; otherwise a Signature
        // with another Id is passed over and the walk continues upward.
        if(!(StringUtils.isNotBlank(targetId))){
          return true;
        }
        String id = parentElement.getAttribute("Id");
        if(targetId.equals(id)){
          return true;
        }
      }
    
      parentElement = getParentElement(parentElement);
    }
    visitedNodes.add(node);
    return false;
  }
  
  /**
   * Attributes climb to their owner element; a parent that is not an element, such as the
   * Document, returns null and ends the walk.
   */
  private Element getParentElement(Node node){
    if(node.getNodeType() == Node.ATTRIBUTE_NODE){
      return ((Attr)node).getOwnerElement();
    } else {
      Node parent = node.getParentNode();
      if(parent == null){
        return null;
      } else {
        if(parent.getNodeType() == Node.ELEMENT_NODE){
          return (Element)parent;
        }
      }
    }
    return null;
  }
}
