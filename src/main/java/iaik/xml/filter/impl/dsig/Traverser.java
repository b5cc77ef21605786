/*
 * Walks a DOM subtree in document order as an Iterator, returning each element's attributes right
 * after the element and before its children. The constructor and next() both call advance() to
 * move one step, then repeat while skipNode() rejects the node, so current_ always holds the next
 * node to return, or null at the end. advance() tracks the attribute walk in attributes_ and
 * attrIndex_, and uses nextUpward() to climb to an ancestor's next sibling without leaving root_.
 * With coalesceText set, runs of adjacent text or CDATA nodes are reduced to their first node.
 */
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Traverser implements Iterator
{


private Node root_;
/**
 * Next node to hand out, or null once the subtree is done; it is never a node that skipNode would
 * reject.
 */
private Node current_;
/**
 * Non-null only while the attributes of the last visited element are still being returned;
 * attrIndex_ is the next index to read.
 */
private NamedNodeMap attributes_;
private int attrIndex_;
private boolean includeComments_, coalesceText_;

/**
 * Constructor.
 *
 * @param aRoot         a root node to start traversal at
 */
public Traverser(Node aRoot, boolean includeComments, boolean coalesceText) {

    root_ = aRoot;
    current_ = aRoot;
    includeComments_ = includeComments;

    attributes_ = null;
    attrIndex_ = 0;
    coalesceText_ = coalesceText;

    // A root that is itself skipped, such as a Document node, is stepped past, so the first result
    // is its first kept descendant.
    while (current_ != null && skipNode(current_))
        current_ = advance();
}

/**
 * Is their another node
 *
 * @return true if the Iterator has more elements, otherwise false
 */
public boolean hasNext() {

    return (current_ != null? true : false);
}

/**
 * Return the next Node
 *
 * @return the next element in the iteration
 */
public Object next() {

    if (current_ == null)
        throw new NoSuchElementException();

    Node result = current_;

    do {
        current_ = advance();
    }
    while (current_ != null && skipNode(current_));

    return result;
}

/**
 * Cannot remove
 */
public void remove() {

    throw new java.lang.UnsupportedOperationException();
}

private boolean skipNode(Node n) {

    switch(n.getNodeType()) {
        case Node.ENTITY_NODE:
        case Node.ENTITY_REFERENCE_NODE:
            return(true);
        case Node.DOCUMENT_NODE:
        case Node.NOTATION_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
            return(true);
        case Node.CDATA_SECTION_NODE:
            return(false);
        case Node.PROCESSING_INSTRUCTION_NODE:
            return(false);
        case Node.TEXT_NODE:
            return(false);
        case Node.COMMENT_NODE:
            // Comments are returned only when includeComments was set.
            return(includeComments_? false : true);
        case Node.ATTRIBUTE_NODE:
            return(false);
        case Node.ELEMENT_NODE:
            return(false);
        case 13: // XPath namespace node
            // Returned only when coalesceText is set; otherwise skipped.
            return(coalesceText_? false : true);
        default:
            return(true);
    }
}

private Node advance() {

    if (current_.getNodeType() == Node.ELEMENT_NODE) {
        NamedNodeMap attrs = ((Element)current_).getAttributes();
        // An element with no attributes leaves attributes_ null and falls through to its children.
        if (attrs.getLength() > 0) {
            attributes_ = attrs;
            attrIndex_ = 0;
        }
    }
    if (attributes_ != null) {
        if (attrIndex_ < attributes_.getLength()) {
            return(attributes_.item(attrIndex_++));
        }
        else {
            attributes_ = null;
            attrIndex_ = 0;
            // current_ is the last attribute here, so the walk resumes from its owner element's
            // first child or next sibling.
            Element e = ((Attr)current_).getOwnerElement();
            if (e.getFirstChild() != null) {
                return(e.getFirstChild());
            } else if (e == root_) {
                // The root has no children and its attributes are done, so the traversal ends.
                return null;
            } else {
                if (e.getNextSibling() != null) {
                    return(e.getNextSibling());
                } else {
                    return(nextUpward(e));
                }
            }
        }
    }

    if (current_.getFirstChild() != null) {
        return(current_.getFirstChild());
    } else if (current_ == root_) {
        return null;
    } else {
        if (current_.getNextSibling() != null) {
            // Later adjacent siblings of the same type are passed over. For example, with siblings
            // text a, text b and element c, the node after a is c.
            if (coalesceText_ && (current_.getNodeType() == Node.TEXT_NODE ||
                                  current_.getNodeType() == Node.CDATA_SECTION_NODE)) {
                Node next = current_.getNextSibling();
                while (next != null && next.getNodeType() == current_.getNodeType()) {
                    next = next.getNextSibling();
                }
                if (next != null) {
                    return(next);
                }
                return(nextUpward(current_));
            } else {
                return(current_.getNextSibling());
            }
        } else {
            return(nextUpward(current_));
        }
    }
}

private Node nextUpward(Node n) {

    Node p = n;
    do {
        p = p.getParentNode();
        // Reaching root_ or the top of the tree ends the walk, so nodes outside the subtree are
        // never visited.
        if (p == null) {
            return(null);
        } else if (p == root_) {
            return(null);
        } else if (p.getNextSibling() != null) {
            return(p.getNextSibling());
        }
    }
    while (true);
}

}
