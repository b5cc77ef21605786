package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Utility class for DOM Nodes 
 */
public abstract class Nodes {

  /**
   * An empty node iterator object.
   */
  public static NodeIterator EMPTY_NODE_ITERATOR = new NullNodeIterator();
  
  /**
   * An empty node list object.
   */
  public static NodeList EMPTY_NODE_LIST = new NullNodeList();

  
  /**
   * An empty iterator object.
   */
  public static Iterator EMPTY_ITERATOR = new EmptyObjectIterator();

  /**
   * Create a NodeIterator with the specified Node as its only item.
   * 
   * @param  node the singleton node.
   * @return a singleton node iterator over the specified node.
   */
  public static NodeIterator singletonNodeIterator(Node node) {
    // The node may be null. In that case the first nextNode returns null, so the iterator yields
    // nothing, and getRoot also returns null.
    return new NodeSingletonIterator(node);
  }

  /**
   * Create an object iterator over the specified object as singleton element.
   * 
   * @param  object the singleton object.
   * @return a singleton iterator over the specified object.
   */
  public static Iterator singletonIterator(Object object) {
    return new ObjectSingletonIterator(object);
  }
  
  /**
   * Create a node iterator over the specified node list.
   * 
   * @param  nl the node list the created iterator is associated with. 
   * @return a node iterator over the specified node list.
   */
  public static NodeIterator nodeIterator(NodeList nl) {
    // The list is read on every call, so changes made to a live NodeList after creation show up in
    // the traversal.
    return new NodeListCursorIterator(nl);
  }
  
  /**
   * Create a node iterator over the nodes contained in the specified list.
   * 
   * @param  list the list of nodes the created iterator is associated with. 
   * @return a node iterator over the nodes contained in the specified list.
   */
  public static NodeIterator nodeIterator(List list) {
    // The List is wrapped, not copied, so later changes to it are seen by the iterator. Each
    // element must be a Node, or nextNode throws ClassCastException.
    return nodeIterator(nodeList(list));
  }
  
  /**
   * Create a node list containing the specified node as its only item.
   * 
   * @param  node the singleton node.
   * @return a singleton node list object.
   */
  public static NodeList singletonNodeList(Node node) {
    // The returned list always reports length 1, even for a null node, whose item(0) is then null.
    return new NodeSingletonList(node);
  }
  
  /**
   * Create a NodeList object from the nodes contained in a NodeIterator object.
   * 
   * @param  nodeIterator the node iterator.
   * @return a node list object containing the nodes contained in the node iterator.
   */
  public static NodeList nodeList(NodeIterator nodeIterator) {
    // Drains the iterator, leaving it at its end. Collection starts at the iterator's current
    // position, so nodes it has already passed are not included.
    List nodes = new ArrayList();
    Node node;
    while ((node = nodeIterator.nextNode()) != null) {
      nodes.add(node);
    }
    return nodeList(nodes);
  }
  
  /**
   * Create a NodeList object from the nodes contained in an Iterator object. 
   * All objects in the iteration have to be nodes.
   * 
   * @param  iterator the node iterator.
   * @return a node list object containing the nodes contained in the iterator.
   */
  public static NodeList nodeList(Iterator iterator) {
    // A non-Node element throws ClassCastException midway, leaving the iterator partly consumed.
    List nodes = new ArrayList();
    while (iterator.hasNext()) {
      nodes.add((Node) iterator.next());
    }
    return nodeList(nodes);
  }
  
  /**
   * Create a node list containing the specified list of nodes.
   * 
   * @param  list the list of nodes.
   * @return a NodeList object containing the nodes from the specified list.
   */
  public static NodeList nodeList(List list) {
    // The given List itself is stored, so later changes to it show through the returned NodeList.
    return new ListNodeListWrapper(list);
  }
  
  /**
   * Create an object iterator over a node list.
   * 
   * @param  nl the node list to iterate over.
   * @return an object iterator over the specified node list.
   */
  public static Iterator iterator(NodeList nl) {
    // Checked here so a null list fails when the iterator is created, not at the first hasNext.
    if (nl == null) {
      throw new NullPointerException("Argument 'nl' can not be null.");
    }
    return new NodeListIteratorAdapter(nl);
  }
  
  /**
   * Create an object iterator over a node iterator.
   * 
   * @param  ni the node iterator to iterate over. 
   * @return an object iterator over the specified node iterator.
   */
  public static Iterator iterator(NodeIterator ni) {
    // Checked here so a null iterator fails when the adapter is created, not at the first hasNext.
    if (ni == null) {
      throw new NullPointerException("Argument 'ni' can not be null.");
    }
    return new NodeIteratorAdapter(ni);
  }
  
  /**
   * NodeIterator with no items.
   *
   */
  private static class NullNodeIterator implements NodeIterator {
    
    private NullNodeIterator() {
      ;
    }

    public void detach() {
      ;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      return null;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    /**
     * Returns null in both directions, and detach has no effect, so the shared instance stays
     * usable after detach.
     */
    public Node nextNode() throws DOMException {
      return null;
    }

    public Node previousNode() throws DOMException {
      return null;
    }

  }
  
  /**
   * NodeList with no items.
   *
   */
  private static class NullNodeList implements NodeList {
    
    private NullNodeList() {
      ;
    }

    public int getLength() {
      return 0;
    }

    public Node item(int index) {
      return null;
    }
    
  }
  
  /**
   * NodeIterator containing only one node.
   *
   */
  private static class NodeSingletonIterator implements NodeIterator {
    
    protected Node node;
    
    /**
     * The cursor stays within -1..1. nextNode returns the node only when moving from 0 to 1, and
     * previousNode only when moving from 0 to -1. Moves from 1 or -1 back to 0 return null, and
     * further moves past either end return null without changing the cursor.
     */
    protected int cursor;
    
    public NodeSingletonIterator(Node node) {
      cursor = 0;
      this.node = node; //can be null
    }

    public void detach() {
      ;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      return node;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public Node nextNode() throws DOMException {
      switch(cursor) {
      case 0:
        cursor++;
        return node;
      case -1:
        cursor++;
        return null;
      }
      return null;
    }

    public Node previousNode() throws DOMException {
      switch(cursor) {
      case 1:
        cursor--;
        return null;
      case 0:
        cursor--;
        return node;
      default:
        //ok, empty result;
      }
      return null;
    }
    
  }

  /**
   * Wrap a java.util.List into a NodeList object.
   *
   */
  private static class ListNodeListWrapper implements NodeList {
    
    protected List list;
    
    public ListNodeListWrapper(List list) {
      this.list = list;
    }

    public Node item(int index) {
      // Out-of-range indexes, including negative ones, return null as NodeList.item requires. The
      // cast throws ClassCastException for a non-Node element.
      return index >= 0 && index < list.size() ? (Node) list.get(index) :  null;
    }
    
    public int getLength() {
      return list.size();
    }
    
  }

  /**
   * Object iterator over the nodes of a node iterator.
   */
  private static class NodeIteratorAdapter implements Iterator {
    
    protected NodeIterator nodeIterator;
    
    protected Node nextNode;
    
    protected boolean initialized = false;
    
    public NodeIteratorAdapter(NodeIterator nodeIterator) {
      this.nodeIterator = nodeIterator;
    }

    public boolean hasNext() {
      // The first node is fetched lazily on the first hasNext or next call, so creating the
      // adapter does not advance the wrapped iterator.
      if (!initialized) {
        nextNode = nodeIterator.nextNode();
        initialized = true;
      }
      return nextNode != null;
    }

    public Object next() {
      if (hasNext()) {
        Object result = nextNode;
        // Reads one node ahead, so the wrapped iterator is always one node past the last node
        // returned here. Once it yields null, hasNext stays false.
        nextNode = nodeIterator.nextNode();
        return result;
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  }

  /**
   * Object iterator over the items of a node list.
   */
  private static class NodeListIteratorAdapter implements Iterator {
    
    protected NodeList nodeList;
    
    protected int index;
    
    public NodeListIteratorAdapter(NodeList nodeList) {
      this.nodeList = nodeList;
      this.index = 0;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      // The length is read on each call, so items added to or removed from a live NodeList during
      // iteration change the result.
      return index < nodeList.getLength();
    }

    public Object next() {
      if (index < nodeList.getLength()) {
        return nodeList.item(index++);
      } else {
        throw new NoSuchElementException();
      }
    }
    
  }

  /**
   * NodeList containing only one node.
   */
  private static class NodeSingletonList implements NodeList {
    
    protected Node node;
    
    public NodeSingletonList(Node node) {
      this.node = node;
    }
    
    public int getLength() {
      return 1;
    }
    
    public Node item(int index) {
      return index == 0 ? node : null;
    }
    
  }

  /**
   * NodeIterator over the items of a node list; unusable after detach.
   */
  private static class NodeListCursorIterator implements NodeIterator {
    
    protected NodeList nodeList;
    
    /**
     * The index of the node the next nextNode returns, kept within 0..getLength(). A nextNode
     * right after previousNode returns the same node again.
     */
    protected int position;
    
    protected boolean valid = true;
    
    public NodeListCursorIterator(NodeList nodeList) {
      this.nodeList = nodeList;
    }

    public void detach() {
      // After detach, getRoot and every traversal call throw INVALID_STATE_ERR, and nothing resets
      // the flag.
      valid = false;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      if (valid && nodeList != null) {
        // The first item serves as the root, so an empty list gives null.
        return nodeList.item(0);
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR,
          "INVALID_STATE_ERR");
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public Node nextNode() throws DOMException {
      if (valid && nodeList != null) {
        return position < nodeList.getLength() ? nodeList.item(position++) : null;
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR, "INVALID_STATE_ERR");
    }

    public Node previousNode() throws DOMException {
      if (valid && nodeList != null) {
        return position > 0 ? nodeList.item(--position) : null;
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR, "INVALID_STATE_ERR");
    }

  }

  private static class NodeListNodeIterator implements NodeIterator {
    
    protected NodeList nodeList_;
    
    protected int curPosition;
    
    protected boolean valid_ = true;
    
    public NodeListNodeIterator(NodeList nodeList) {
      this.nodeList_ = nodeList;
    }

    public void detach() {
      valid_ = false;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      if (valid_ && nodeList_ != null) {
        return nodeList_.item(0);
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR,
          "INVALID_STATE_ERR");
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public Node nextNode() throws DOMException {
      if (valid_ && nodeList_ != null) {
        return curPosition < nodeList_.getLength() ? nodeList_.item(curPosition++)
            : null;
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR,
          "INVALID_STATE_ERR");
    }

    public Node previousNode() throws DOMException {
      if (valid_ && nodeList_ != null) {
        return curPosition > 0 ? nodeList_.item(--curPosition) : null;
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR,
          "INVALID_STATE_ERR");
    }

  }

  private static class EmptyNodeIterator implements NodeIterator {
    
    public void detach() {
      ;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      return null;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public Node nextNode() throws DOMException {
      return null;
    }

    public Node previousNode() throws DOMException {
      return null;
    }

  }

  private static class EmptyNodeList implements NodeList {
    
    public int getLength() {
      return 0;
    }
    
    public Node item(int index) {
      return null;
    }
    
  }

  private static class ListNodeList implements NodeList {
    
    protected List nodes_;
    
    public ListNodeList(List nodes) {
      this.nodes_ = nodes;
    }
    
    public Node item(int index) {
      return index >= 0 && index < nodes_.size() ? (Node) nodes_.get(index) : null;
    }
    
    public int getLength() {
      return nodes_.size();
    }
    
  }

  private static class NodeIteratorIterator implements Iterator {
    
    protected boolean isInitialized_ = false;
    
    protected NodeIterator ni_;
    
    protected Node next_;
    
    public NodeIteratorIterator(NodeIterator nodeIterator) {
      this.ni_ = nodeIterator;
    }

    public boolean hasNext() {
      if (!isInitialized_) {
        this.next_ = ni_.nextNode();
        this.isInitialized_ = true;
      }
      return next_ != null;
    }

    public Object next() {
      if (hasNext()) {
        Object result = next_;
        next_ = ni_.nextNode();
        return result;
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  }

  private static class NodeListIterator implements Iterator {
    
    protected NodeList nl_;
    
    protected int cursor_;
    
    public NodeListIterator(NodeList nodeList) {
      this.nl_ = nodeList;
      this.cursor_ = 0;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      return cursor_ < nl_.getLength();
    }

    public Object next() {
      if (cursor_ < nl_.getLength()) {
        return nl_.item(cursor_++);
      } else {
        throw new NoSuchElementException();
      }
    }
    
  }

  private static class SingletonIterator implements Iterator {
    
    private Object value;
    
    protected SingletonIterator(Object value) {
      this.value = value;
    }
    
    public boolean hasNext() {
      return this.value != null;
    }

    public Object next() {
      Object result = value;
      remove();
      return result;
    }
    
    public void remove() {
      this.value = null;
    }
    
  }

  private static class SingletonNodeIterator implements NodeIterator {
    
    protected Node node_;
    
    protected int cursor_ = 0;
    
    public SingletonNodeIterator(Node node) {
      this.node_ = node;
    }

    public void detach() {
      ;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public Node getRoot() {
      return node_;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public Node nextNode() throws DOMException {
      switch(cursor_) {
      case -1:
        cursor_++;
        return null;
      case 0:
        cursor_++;
        return node_;
      default:
        return null;
      }
    }

    public Node previousNode() throws DOMException {
      switch(cursor_) {
      case 0:
        cursor_--;
        return node_;
      case 1:
        cursor_--;
        return null;
      default:
        return null;
      }
    }
    
  }

  private static class SingletonNodeList implements NodeList {
    
    protected Node node_;
    
    public SingletonNodeList(Node node) {
      this.node_ = node;
    }
    
    public int getLength() {
      return 1;
    }
    
    public Node item(int index) {
      return index == 0 ? node_ : null;
    }
    
  }

  private static class EmptyIterator implements Iterator {
    
    EmptyIterator() {
      ;
    }

    public boolean hasNext() {
      return false;
    }

    public Object next() {
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  }

  /**
   * Iterator with no items.
   */
  private static class EmptyObjectIterator implements Iterator {
    
    private EmptyObjectIterator() {
      ;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      return false;
    }

    public Object next() {
      throw new NoSuchElementException();
    }
    
  }

  /**
   * Iterator over a single object; a null object yields no items.
   */
  private static class ObjectSingletonIterator implements Iterator {
    
    private Object value;
    
    protected ObjectSingletonIterator(Object value) {
      this.value = value;
    }
    
    public boolean hasNext() {
      return this.value != null;
    }

    public Object next() {
      // next clears the value, so hasNext is false afterwards. Calling remove before next drops
      // the value without returning it.
      Object result = value;
      remove();
      return result;
    }
    
    public void remove() {
      this.value = null;
    }
    
  }

}
