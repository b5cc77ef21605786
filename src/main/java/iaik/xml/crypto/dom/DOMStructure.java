package iaik.xml.crypto.dom;

import iaik.utils.Base64Exception;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * 
 * This class is the abstract base class for all implementations of
 * <code>XMLStructure</code> providing mechanisms for dealing with
 * the dom representations.
 *
 */
public abstract class DOMStructure
  extends javax.xml.crypto.dom.DOMStructure
  implements XMLStructure
{

  /**
   * Equality and hash code use only the wrapped string. Two keys for the same Id value are
   * therefore equal, and that is how duplicate Ids are found. A null value makes hashCode throw.
   */
  public static final class IdLookupKey
  {
    final String value;

    protected IdLookupKey(String uri)
    {
      value = uri;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj instanceof IdLookupKey)
        return value.equals(((IdLookupKey)obj).value);

      return false;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
    {
      return value.hashCode();
    }

    /**
     * Returns the value of this id lookup
     */
    public String toString()
    {
      return value.toString();
    }
  }

  private IdLookupKey idKey;

  /**
   * Placeholder node whose method calls all result in an
   * Exception being thrown, which indicates an internal error
   */
  private static class PlaceholderNode
    implements Node
  {

    /**
     * @see org.w3c.dom.Node#appendChild(org.w3c.dom.Node)
     */
    public Node appendChild(Node newChild)
    {
      // Every method of this class throws. Reaching one means the superclass's placeholder node
      // was used instead of this class's node.
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#cloneNode(boolean)
     */
    public Node cloneNode(boolean deep)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getAttributes()
     */
    public NamedNodeMap getAttributes()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getChildNodes()
     */
    public NodeList getChildNodes()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getFirstChild()
     */
    public Node getFirstChild()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getLastChild()
     */
    public Node getLastChild()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getLocalName()
     */
    public String getLocalName()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getNamespaceURI()
     */
    public String getNamespaceURI()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getNextSibling()
     */
    public Node getNextSibling()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getNodeName()
     */
    public String getNodeName()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getNodeType()
     */
    public short getNodeType()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getNodeValue()
     */
    public String getNodeValue()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getOwnerDocument()
     */
    public Document getOwnerDocument()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getParentNode()
     */
    public Node getParentNode()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getPrefix()
     */
    public String getPrefix()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getPreviousSibling()
     */
    public Node getPreviousSibling()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#hasAttributes()
     */
    public boolean hasAttributes()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#hasChildNodes()
     */
    public boolean hasChildNodes()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#insertBefore(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node insertBefore(Node newChild, Node refChild)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#isSupported(java.lang.String, java.lang.String)
     */
    public boolean isSupported(String feature, String version)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#normalize()
     */
    public void normalize()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#removeChild(org.w3c.dom.Node)
     */
    public Node removeChild(Node oldChild)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#replaceChild(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node replaceChild(Node newChild, Node oldChild)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#setNodeValue(java.lang.String)
     */
    public void setNodeValue(String nodeValue)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#setPrefix(java.lang.String)
     */
    public void setPrefix(String prefix)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getBaseURI()
     */
    public String getBaseURI()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#compareDocumentPosition(org.w3c.dom.Node)
     */
    public short compareDocumentPosition(Node other)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getTextContent()
     */
    public String getTextContent()
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#setTextContent(java.lang.String)
     */
    public void setTextContent(String textContent)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#isSameNode(org.w3c.dom.Node)
     */
    public boolean isSameNode(Node other)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#lookupPrefix(java.lang.String)
     */
    public String lookupPrefix(String namespaceURI)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#isDefaultNamespace(java.lang.String)
     */
    public boolean isDefaultNamespace(String namespaceURI)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#lookupNamespaceURI(java.lang.String)
     */
    public String lookupNamespaceURI(String prefix)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#isEqualNode(org.w3c.dom.Node)
     */
    public boolean isEqualNode(Node arg)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getFeature(java.lang.String, java.lang.String)
     */
    public Object getFeature(String feature, String version)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#setUserData(java.lang.String, java.lang.Object, org.w3c.dom.UserDataHandler)
     */
    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }

    /**
     * @see org.w3c.dom.Node#getUserData(java.lang.String)
     */
    public Object getUserData(String key)
    {
      throw new IllegalStateException("Internal Error, please contact IAIK");
    }
  }

  /**
   * Constant indicating that this DOMStructure is uninitialized,
   * in other words not correctly created yet.
   */
  public static final int STATE_UNINITIALIZED = -1;

  /**
   * Constant indicating that this DOMStructure is created and not
   * yet marshaled.
   */
  public static final int STATE_CREATED = 0;

  /**
   * Constant indicating that this DOMStructure is marshaled.
   */
  public static final int STATE_MARSHALED = 1;

  /**
   * Constant indicating that this DOMStructure has been unmarshaled.
   */
  public static final int STATE_UNMARSHALED = 3;

  /**
   * Field state_ indicates the state of this DOMStructure instance,
   * it can take on the following values:

   * <ul>
   * <li><code>STATE_CREATED</code>, when a new instance was created</li>
   * <li><code>STATE_MARSHALED</code>, when this instance was successfully
   *    marshaled</li>
   * <li><code>STATE_UNMARSHALED</code>, when this instance was successfully
   *    unmarshaled</li>
   * </ul>
   */
  protected int state_;

  protected static final Map implMap_ = new HashMap();

  private Node node;

  private DOMStructure parentStructure;

  static final Method lookupNamespaceURIMethod;
  static final Method isDefaultNamespaceMethod;

  private static boolean compatibilityPrior1_14 = false;

  // cached class objects, resolved lazily via classForName
  static Class elementClass;
  /**
   * These are filled in on first use. Two threads racing may both resolve a class, with the same
   * result.
   */
  static Class domStructureClass;
  static Class domCryptoContextClass;
  static Class nodeClass;
  static Class stringClass;

  /**
   * Both lookups share one try block. If the first fails, the second is never attempted and both
   * stay null. If only the second fails, lookupNamespaceURIMethod is set and
   * isDefaultNamespaceMethod is null. Resolving them by reflection leaves a null here instead of
   * failing class loading when Element lacks them.
   */
  static
  {
    Method t1 = null;
    Method t2 = null;
    try
    {
      t1 =
        (elementClass == null
          ? (elementClass = classForName("org.w3c.dom.Element"))
          : elementClass).getMethod("lookupNamespaceURI",
          new Class[] { (stringClass == null
            ? (stringClass = classForName("java.lang.String"))
            : stringClass) });
      t2 =
        (elementClass == null
          ? (elementClass = classForName("org.w3c.dom.Element"))
          : elementClass).getMethod("isDefaultNamespace",
          new Class[] { (stringClass == null
            ? (stringClass = classForName("java.lang.String"))
            : stringClass) });
    } 
    catch (Throwable t)
    {
      // methods not available, keep what could be resolved
    }
    lookupNamespaceURIMethod = t1;
    isDefaultNamespaceMethod = t2;
  }


  /**
   * Create a new id for the lookup of an element in the dom tree via
   * its uri (e.g. via XPath).
   */
  protected static IdLookupKey newIDforLookUp(String uri)
  {
    return new IdLookupKey(uri);
  }

  protected static final void putImplClass(String namespace, String localName,
    String implClassName)
  {
    // The key joins namespace and local name with a space. A null namespace becomes the text
    // "null", and getImplClass builds the key the same way. The map is shared by all subclasses
    // and is not synchronized.
    implMap_.put(namespace + " " + localName, implClassName);
  }

  protected static final String getImplClass(String namespace, String localName)
  {
    return (String)implMap_.get(namespace + " " + localName);
  }

  public static DOMStructure getInstance(Node element,
    javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException
  {
    if (element == null)
      throw new NullPointerException("Argument 'node' must not be null");

    if (element.getNodeType() != Node.ELEMENT_NODE)
      throw new IllegalArgumentException("Given node '" + element
        + "' must be of type '"
        + (elementClass == null
          ? (elementClass = classForName("org.w3c.dom.Element"))
          : elementClass).getName() + "'.");

    // getLocalName is null for elements created without namespace support, so no implementation is
    // found for them.
    String localName = element.getLocalName();

    return getInstance(element, context, getImplClass(element.getNamespaceURI(),
      localName));
  }

  /**
   * The protected method for creating a new instance of this
   * <code>XMLStructure</code>. This should be used instead of the constructor,
   * as this method returns an instance of a class, implementing the
   * functionality of the class
   */
  protected static DOMStructure getInstance(Node element,
    javax.xml.crypto.dom.DOMCryptoContext context, String implClassName)
    throws MarshalException
  {
    if (implClassName != null)
    {
      Class implClass;
      // getClassLoader returns null when the class was loaded by the bootstrap loader. In that
      // case the code falls back to Class.forName.
      ClassLoader ccl =
        (domStructureClass == null
          ? (domStructureClass =
            classForName("iaik.xml.crypto.dom.DOMStructure"))
          : domStructureClass).getClassLoader();
      try
      {
        // use the class loader of this class if available, otherwise fall back to the default
        if (ccl != null)
          implClass = ccl.loadClass(implClassName);
        else
          implClass = Class.forName(implClassName);
      } 
      catch (ClassNotFoundException ex)
      {
        throw new MarshalException("Implementation class '" + implClassName
          + "' of element '" + element.getNamespaceURI() + ":"
          + element.getLocalName() + "' not found. " + ex.getMessage());
      }
      try
      {
        // getConstructor finds public constructors only, so every registered class needs a public
        // (DOMCryptoContext, Node) constructor.
        Constructor constructor =
          implClass.getConstructor(new Class[] {
            (domCryptoContextClass == null
              ? (domCryptoContextClass =
                classForName("javax.xml.crypto.dom.DOMCryptoContext"))
              : domCryptoContextClass),
            (nodeClass == null
              ? (nodeClass = classForName("org.w3c.dom.Node"))
              : nodeClass) });
        return (DOMStructure)constructor.newInstance(new Object[] { context,
          element });
      } catch (InvocationTargetException e1)
      {
        
        // The exception thrown by the implementation constructor is unwrapped. Runtime exceptions
        // and MarshalExceptions pass through unchanged, and anything else is wrapped. This catch
        // must stay before catch (Exception), which would otherwise wrap them generically.
        Throwable cause = e1.getTargetException();
        // don't cover the runtimes - at least those, which are declared 
        if (cause instanceof RuntimeException)
        {
          throw (RuntimeException)cause;
        } else if (cause instanceof MarshalException)
        {
          throw (MarshalException)cause;
        } else 
        throw new MarshalException(
          "Invocation failed when creating an instance of class '"
            + implClassName + "' for element '" + element.getNamespaceURI()
            + ":" + element.getLocalName() + "'. " + e1.getMessage(), e1);
      } catch (Exception ex)
      {
        // This covers a missing public (DOMCryptoContext, Node) constructor, access and
        // instantiation failures, and a ClassCastException when the class is not a DOMStructure.
        throw new MarshalException("Failed to create instance of class '"
          + implClassName + "' for element '" + element.getNamespaceURI()
          + ":" + element.getLocalName() + "'. " + ex.getMessage(), ex);
      }

    }

    // There is no registered implementation for this namespace and local name. Callers must handle
    // null; unmarshalStructures skips such elements.
    return null;
  }

  /**
   * Creates a new empty DOMStructure
   */
  protected DOMStructure()
  {
    // The superclass constructor needs a non-null node, so a placeholder is passed. This class
    // keeps its own node field, which stays null until marshal sets it.
    super(new PlaceholderNode());
    state_ = STATE_CREATED;
  }

  protected DOMStructure(Node e)
  {
    // The super call must come first, so the argument checks run after it. A null node raises
    // NullPointerException and a non-element raises IllegalArgumentException.
    super(new PlaceholderNode());
    if (e == null)
      throw new NullPointerException("Argument 'node' must not be null");

    if (e.getNodeType() != Node.ELEMENT_NODE)
      throw new IllegalArgumentException("Given node '" + e
        + "' must be of type '"
        + (elementClass == null
          ? (elementClass = classForName("org.w3c.dom.Element"))
          : elementClass).getName() + "'.");

    node = e;
    state_ = STATE_CREATED;
  }

  /**
   * Indicate if a given feature is supported.
   *
   * @param feature The feature in question
   *
   * @return True if the specified feature is supported. False otherwise.
   */
  public boolean isFeatureSupported(String feature)
  {
    return false;
  }

  /**
   * This returns the underlying root node wich this is representing
   * within the tree structure.
   * @return the root node of this representation in the dom structure
   */
  public final Node getNode()
  {
    return node;
  }

  /**
   * This sets the <code>Node</code> which this represents. Note that
   * the <code>Node</code> has to be within the document to which this
   * node shall belong.
   * @param node the <code>Node</code> to set
   * @throws MarshalException when the <code>Node</code> does not belong
   * to the document to which this <code>DOMStructure</code> shall be appended
   */
  protected final void setNode(Node node) throws MarshalException
  {
    // The check runs only when an existing node is replaced and a parent structure is known. The
    // new node's DOM parent must then be the parent structure's node. The first assignment and
    // setting null are never checked.
    if (this.node != null && node != null && getParentStructure() != null &&
      getParentStructure().getNode() != node.getParentNode())
      throw new MarshalException(
        "Inconsistent Data Structure, please contact IAIK");

    this.node = node;
  }

  /**
   * Returns the local name of this XML structure, e.g. "Reference", "DirectoryEntry"
   * etc.
   *
   * @return the local name of this XML structure
   */
  public abstract String getLocalName();

  /**
   * Returns the namespace URI of this XML structure.
   *
   * @return the namespace URI of this XML structure
   */
  public abstract String getNamespace();

  /**
   * Returns the qualified name of an element. This will be the local name if
   * the given prefix is <code>null</code> or empty, otherwise, the prefix and
   * the local name are concatenated.
   *
   * @param prefix The prefix (e.g. "xmlns") with which the element should have
   *            the namespace URI
   * @param localName the local name of the element
   * @return the qualified name
   */
  public static String getQualifiedName(String prefix, String localName)
  {
    // An empty prefix is treated like null, so the name stays unqualified.
    if (prefix != null && prefix.length() > 0)
      return prefix + ":" + localName;

    return localName;
  }

  /**
   * Adds a value to the child <code>Text</code> node of a DOM
   * <code>Element</code>.The value is first Base64 encoded.
   * @param element the DOM <code>Element</code> to add the value to
   * @param value the binary value to add to the DOM <code>Element</code>
   * @throws MarshalException when marshaling the binary value to the
   *           DOM <code>Element</code> failed
   */
  protected static void addBytesToElement(Element element, byte[] value,
    javax.xml.crypto.dom.DOMCryptoContext context)
  {
    // This overload declares no MarshalException, yet callers can still receive one through
    // sneakyThrow. The line-break property is cast to byte[], so a property of any other type
    // fails with ClassCastException.
    try
    {
      DOMUtils
        .addBytesToElement(element, value, (byte[])context
          .getProperty("iaik.xml.crypto.base64.linebreak"));
    } catch (IOException ex)
    {
      throw sneakyThrow(new MarshalException("Failed to marshal property", ex));
    }
  }

  /**
   * Adds a value to the child <code>Text</code> node of a DOM
   * <code>Element</code>.
   * @param element the DOM <code>Element</code> to add the value to
   * @param valueStream the binary value to add to the DOM <code>Element</code>
   * @throws MarshalException when marshaling the binary value to the
   *           DOM <code>Element</code> failed
   */
  protected static void addBytesToElement(Element element,
    InputStream valueStream, javax.xml.crypto.dom.DOMCryptoContext context)
    throws MarshalException
  {
    try
    {
      DOMUtils
        .addBytesToElement(element, valueStream,
          (byte[])context
            .getProperty("iaik.xml.crypto.base64.linebreak"));
    } catch (IOException ex)
    {
      throw new MarshalException(ex);
    }
  }

  /**
   * Gets the value form the <code>Element</code> as binary data stream.
   * @param element the <code>Element</code> to get the binary value from
   * @return an <code>InputStream</code> to read the binary value from
   * @throws MarshalException when any <code>IOException</code> occurs
   */
  protected static InputStream getBytesFromElementStream(Element element)
    throws MarshalException
  {
    try
    {
      return DOMUtils.getBytesFromElementChildrensStream(element);
    } catch (IOException ex)
    {
      throw new MarshalException(ex);
    }
  }

  /**
   * Gets the value form the <code>Element</code> as binary data.
   * @param element the <code>Element</code> to get the binary value from
   * @return the binary value
   * @throws MarshalException when decoding or reading the value fails
   */
  protected static byte[] getBytesFromElement(Element element)
    throws MarshalException
  {
    try
    {
      return DOMUtils.getBytesFromElementChildrens(element);
    } catch (Base64Exception ex)
    {
      throw new MarshalException("Unmarshaling failed", ex);
    } catch (IOException ex)
    {
      throw new MarshalException("Unmarshaling failed", ex);
    }
  }

  /**
   * Returns the qualified name of this element. This will be the local name if
   * the given prefix is <code>null</code> or empty, otherwise, the prefix and
   * the local name are concatenated.
   *
   * @param prefix The prefix (e.g. "xmlns") with which the element should have
   *            the namespace URI
   * @return the qualified name
   */
  public String getQualifiedName(String prefix)
  {
    return getQualifiedName(prefix, getLocalName());
  }

  // java doc inherited
  public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context,
    Node parent, Node nextSibling) throws MarshalException
  {
    if (getParentStructure() != null && parent != getParentStructure().getNode())
    {
      throw new MarshalException(
        "Inconsistent Data Structure, please contact IAIK");
    }

    // Only STATE_UNINITIALIZED (-1) and STATE_CREATED (0) are below STATE_MARSHALED. An
    // unmarshaled structure (3) therefore keeps its existing element, unless it has no node or the
    // target document differs. In that case only its children are marshaled again.
    if (state_ < STATE_MARSHALED || getNode() == null ||
      parent.getOwnerDocument() != getNode().getOwnerDocument())
    {
      // sets the node
      setNode(marshalElement(context, parent, nextSibling));
      // The element must exist and be stored as this structure's node before attributes and the Id
      // can be added to it.
      marshalAttributes(context, (Element)getNode());
      if(getNode().getNodeType() == Node.ELEMENT_NODE){
        Attr idAttr = marshalIDAttribute(context, (Element)getNode());
        if (idAttr != null){
          ((Element)getNode()).setAttributeNodeNS(idAttr);
          // The Id attribute is registered with a null namespace, so it is taken as unqualified.
          context.setIdAttributeNS((Element)node, null, idAttr.getLocalName());
        }
      }
      // The state is set only after element, attributes and Id are complete. If one of them
      // throws, the next call builds the element again.
      state_ = STATE_MARSHALED;
    }

    List childStructures = getChildStructures();
    if (childStructures != null && !childStructures.isEmpty())
    {
      // marshal the children, which will create the tree under the element
      Iterator i = childStructures.iterator();
      while (i.hasNext())
      {
        XMLStructure xmlStructure = (XMLStructure)i.next();
        // setParentStructure rejects any second assignment, even to the same parent. A child that
        // already has a parent makes this throw, until clearMarshalling resets the link.
        if (xmlStructure instanceof DOMStructure)
        {
          // DOMStructures get marshaled into the DOM structure of this node
          ((DOMStructure)xmlStructure).setParentStructure(this);
          ((DOMStructure)xmlStructure).marshal(context, getNode(), null);
        } else if (xmlStructure instanceof javax.xml.crypto.dom.DOMStructure)
        {
          // Foreign nodes are always appended at the end. A node from another document is
          // deep-imported as a copy. A node from the same document is moved away from its current
          // parent, as DOM appendChild does.
          Node node = ((javax.xml.crypto.dom.DOMStructure)xmlStructure).getNode();
          Node thisNode = getNode();
          if (node.getOwnerDocument() != thisNode.getOwnerDocument()){ // import into this node's document, if needed
            node = thisNode.getOwnerDocument().importNode(node, true);
          }
          
          thisNode.appendChild(node);
        } else
        {
          throw new MarshalException(getClass().getName()
            + " supports the DOM marshaling mechanism only");
        }
      }
    }
    return getNode();
  }

  /**
   * Creates the element node of this structure and inserts it into the given
   * parent node before the given sibling. Attributes and child structures are
   * not marshalled here.
   *
   * @param context the <code>XMLCryptoContext</code>
   * @param xmlLiveNode the parent <code>Node</code> which will be a
   *            <code>Document</code> node if this is the root XML structure
   * @param nextSibling the node before which the element is inserted, or
   *            {@code null} to append it
   * @return the marshalled element corresponding to this structure
   * @throws MarshalException If any errors occur while marshalling the
   *             invocation.
   */
  protected Element marshalElement(javax.xml.crypto.dom.DOMCryptoContext context,
    Node xmlLiveNode, Node nextSibling) throws MarshalException
  {
    Document ownerDocument = DOMUtils.getOwnerDocument(xmlLiveNode);
    String tagName =
      getQualifiedName(context.getNamespacePrefix(getNamespace(),
        context.getDefaultNamespacePrefix()));
    Element elem =
      ownerDocument.createElementNS(getNamespace(), tagName);
    // With a null nextSibling, insertBefore appends the element.
    return (Element)xmlLiveNode.insertBefore(elem, nextSibling);
  }

  /**
   * Marshals the attributes for the <code>Node</code> which has been created
   * with the {@link #marshalElement(javax.xml.crypto.dom.DOMCryptoContext, Node, Node)}
   * method earlier. A namespace declaration for the namespace of this
   * structure is added unless the parent structure already has it in scope.
   *
   * @param context the <code>XMLCryptoContext</code>
   * @param xmlLiveNode the <code>Node</code>, created during
   *            {@link #marshalElement(javax.xml.crypto.dom.DOMCryptoContext, Node, Node)}
   * @throws MarshalException
   * @see #marshalElement(javax.xml.crypto.dom.DOMCryptoContext, Node, Node)
   */
  protected void marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext context,
    Element xmlLiveNode) throws MarshalException
  {
    String namespace = getNamespace();
    String prefix =
      context
        .getNamespacePrefix(namespace, context.getDefaultNamespacePrefix());

    DOMStructure parentStructure = getParentStructure();
    // The declaration is left out only when the parent structure already binds the same prefix to
    // the same namespace.
    if (parentStructure == null ||
      !parentStructure.isNSDeclInScope(prefix, namespace))
    {
      DOMUtils.createNSDeclAttribute(context, xmlLiveNode, getNamespace());
    }

  }

  /**
   * Returns true if the given prefix points to the given namespace in this
   * structure's scope.
   * @param prefix the prefix which should be checked if
   * it points to the namespace in the scope of this structure
   * @param namespace the namespace for which should be checked
   * if it is accessible through the given prefix in the scope
   * of this structure
   * @return true if the prefix points to the namespace, otherwise
   * false
   */
  protected boolean isNSDeclInScope(String prefix, String namespace)
  {
    try
    {
      Node n = getNode();
      // A null or empty prefix means the default namespace. invoke returns a Boolean, compared
      // with TRUE.
      if ((prefix == null || prefix.equals("")) && isDefaultNamespaceMethod !=
        null)
        return isDefaultNamespaceMethod.invoke(n, new String[] {
          namespace }).equals(Boolean.TRUE);

      // The lookup returns null for an unbound prefix, which makes equals return false.
      if (lookupNamespaceURIMethod != null)
        return namespace.equals(lookupNamespaceURIMethod.invoke(n,
          new String[] { (prefix) }));

      // cannot have just one of both (interface is only available as a whole)
      if (isDefaultNamespaceMethod != null || lookupNamespaceURIMethod != null)
        throw new MarshalException(
          "Either both isDefaultNamespace and lookupNamespaceURI or none MUST be available"
            + n.getClass());

      // neither of the two methods available, search the declarations
      return hasNSDeclAttrInScope(prefix, namespace);

    } catch (Throwable e)
    {
      // Every failure is rethrown undeclared as a MarshalException, including reflective errors, a
      // null namespace and the MarshalException above, which ends up wrapped a second time.
      throw sneakyThrow(new MarshalException(e));
    }
  }

  /**
   * Tries to find a namespace declaration in this node or its ancestors and
   * thereby to figure out if the prefix points to the namespace.
   * @param prefix the prefix which should be checked if
   * it points to the namespace in the scope of this structure
   * @param namespace the namespace for which should be checked
   * if it is accessible through the given prefix in the scope
   * of this structure
   * @return <code>true</code> if there is a namespace declaration for the
   * given prefix in this node or in one of its ancestors that is pointing
   * to the given namespace. Otherwise, <code>false</code>
   */
  protected boolean hasNSDeclAttrInScope(String prefix, String namespace)
  {
    Node n = getNode();
    while (n != null && n.getNodeType() != Node.DOCUMENT_NODE)
    {
      NamedNodeMap attrMap = n.getAttributes();
      for (int x = 0; x < attrMap.getLength(); x++)
      {
        Node attr = attrMap.item(x);
        String attrPrefix = attr.getPrefix(); // might return null

        String localName = attr.getLocalName(); // xmlns as prefix (and prefix
        // itself for that matter)
        // will be treated as local name of the attribute.
        // ignores URI of namespace dec
        String value = attr.getNodeValue();
        // so check whether it either is the default namspace declaration.
        if ((prefix == null || prefix.equals("")) &&
          DOMUtils.NamespaceSpecNSPrefix.equals(localName))
        {
          // The first declaration found for the prefix decides the result, even when it points
          // elsewhere. Declarations on nearer nodes therefore shadow those on ancestors.
          return value.equals(namespace);
        } else if (DOMUtils.NamespaceSpecNSPrefix.equals(attrPrefix) &&
          localName.equals(prefix))
        {
          // check whether it defines the requested prefix
          return value.equals(namespace);
        }
      }
      // not found on current node, so go to next ancestor
      n = n.getParentNode();
    }
    // walked up to Document without finding prefix
    return false;
  }

  /**
   * By default there is no Id attribute. A non-null result is attached to the element and
   * registered as an Id in the context.
   */
  protected Attr marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext context,
    Element xmlLiveNode)
  {
    return null;
  }

  /**
   * Unmarshals this structure from its underlying node. The element and its
   * attributes are unmarshaled only once, the child structures on every call.
   * 
   * @param context the <code>XMLCryptoContext</code>
   * @throws MarshalException if an error occurs while unmarshaling
   */
  public void unmarshal(javax.xml.crypto.dom.DOMCryptoContext context)
    throws MarshalException
  {
    // The element and its attributes are read once per instance. Children are read again on every
    // call, and each call creates new child instances through getInstance.
    if (state_ < STATE_UNMARSHALED)
    {
      unmarshalElement(context, (Element)getNode());
      NamedNodeMap attributes = getNode().getAttributes();
      // unmarshalAttributes is not called for an element with no attributes. Subclasses must not
      // rely on it to detect missing required attributes.
      if (attributes != null && attributes.getLength() > 0)
      {
        unmarshalAttributes(attributes, context);
      }
      state_ = STATE_UNMARSHALED;
    }
    // get the children and unmarshal them
    NodeList childNodes = getNode().getChildNodes();
    if (childNodes != null && childNodes.getLength() > 0)
    {
      unmarshalStructures(childNodes, context);
    }
  }

  protected void unmarshalElement(javax.xml.crypto.dom.DOMCryptoContext context,
    Element node) throws MarshalException
  {
    // register the namespace declarations of the element in the context
    NamedNodeMap attributes = node.getAttributes();
    for (int x = 0; x < attributes.getLength(); x++)
    {
      Node attr = attributes.item(x);
      // A default declaration (xmlns="...") has no prefix and is skipped. Only prefixed
      // declarations are registered.
      if (DOMUtils.NamespaceSpecNSPrefix.equals(attr.getPrefix()))
      {
        String namespace = attr.getNodeValue();
        // check whether there already is a prefix for that namespace in the context
        String previousPrefix = context.getNamespacePrefix(namespace, null);
        // The first prefix registered for a namespace wins. Later declarations of the same
        // namespace under another prefix leave the context unchanged.
        if (previousPrefix == null)
        {
          // A prefixed declaration with an empty value is rejected, and only when the namespace
          // has no prefix in the context yet.
          if (namespace == null || namespace.equals(""))
          {
            // this is not possible to have an empty namespace declaration
            throw new MarshalException("Invalid Namespace Declaration");
          }
          context.putNamespacePrefix(namespace, attr.getLocalName());
        }
      }
    }
    String namespace = node.getNamespaceURI();
    // check whether there already is a prefix for that namespace in the context
    if (namespace != null)
    {
      String previousPrefix = context.getNamespacePrefix(namespace, null);
      if (previousPrefix == null)
      {
        // An unprefixed element does not register its namespace here.
        String prefixInXMLDoc = node.getPrefix();
        if (prefixInXMLDoc != null)
          context.putNamespacePrefix(namespace, prefixInXMLDoc);
      }
    }
  }

  /**
   * Unmarshal a given <code>NamedNodeMap</code> containing attributes of
   * the <code>Node</code> backing this class instance.
   * @param attributes the <code>NamedNodeMap</code> containing the attributes
   * belonging to the <code>Node</code> to which this object represents
   * @param context the <code>XMLCryptoContext</code>
   * @throws MarshalException if an error occurs while unmarshaling
   */
  protected void unmarshalAttributes(NamedNodeMap attributes,
    javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException
  {

  }

  /**
   * Unmarshal a given (local) Id attribute of this node. Unless the context is
   * a <code>iaik.xml.crypto.dom.DOMCryptoContext</code>, the attribute is
   * registered as Id attribute at the context. In any case this
   * {@link DOMStructure} is put into the context under the Id value.
   * @param attributes the <code>NamedNodeMap</code> containing the attributes
   * of this node
   * @param context the <code>XMLCryptoContext</code>
   * @param idAttr the local name of the Id attribute in this <code>NamedNodeMap</code>
   * @return the value of the Id attribute if one was found, or <code>null</code>
   * if no Id attribute could be found
   * @throws DuplicateIdException if another structure has the same Id
   */
  protected String unmarshalIDAttribute(NamedNodeMap attributes,
    javax.xml.crypto.dom.DOMCryptoContext context, String idAttr)
    throws DuplicateIdException
  {
    // Only an unqualified attribute with this local name is found. A namespaced attribute of the
    // same name is ignored.
    Attr attr = (Attr)attributes.getNamedItemNS(null, idAttr);
    if (attr != null)
    {
      idKey = new IdLookupKey(attr.getValue());
      // keep track of the id attribute for fragment lookups
      DOMStructure otherStructure;
      // A context of this package's DOMCryptoContext type gets no setIdAttributeNS call. Both
      // branches rely on put returning the previous entry for an equal key.
      if (context instanceof DOMCryptoContext){
        otherStructure =
        (DOMStructure)((DOMCryptoContext)context).put(idKey, this);
      } else{
      String idAttrName = attr.getLocalName();
      String idAttrNS = attr.getNamespaceURI(); 
      context.setIdAttributeNS((Element)getNode(), idAttrNS, idAttrName);
      otherStructure =
        (DOMStructure)context.put(idKey, this);
      }
      
      // put has already replaced the earlier entry with this structure, and idKey is already set,
      // by the time DuplicateIdException is thrown.
      if (otherStructure != null)
        throw new DuplicateIdException(otherStructure, this);
      // The value is interned, so equal Id values yield the same String instance.
      return attr.getValue().intern();
    }
    return null;
  }

  /**
   * Unmarshals the child structures from the given nodes.
   *
   * @param context the <code>XMLCryptoContext</code>
   * @param childNodes the <code>NodeList</code> of child <code>Node</code>s
   * @throws MarshalException if any error occurs parsing the child nodes
   */
  protected void unmarshalStructures(NodeList childNodes,
    javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException
  {
    if (childNodes == null)
      return;

    // Child order is kept. Text, comments and unregistered elements are skipped without error.
    for (int x = 0; x < childNodes.getLength(); x++)
    {
      Node n = childNodes.item(x);
      if (n.getNodeType() != Node.ELEMENT_NODE)
      {
        // only element nodes are unmarshaled
        continue;
      }
      DOMStructure rep = getInstance(n, context);
      if (rep != null)
      {
        putChildStructure(rep);
      }
    }
  }

  /**
   * The base class has no children. A fresh empty list is returned, so marshal and
   * clearMarshalling do nothing for children unless a subclass overrides this.
   */
  protected List getChildStructures()
  {
    return new ArrayList();
  }

  /**
   * The base implementation only links the parent. Subclasses that keep children must store them
   * as well. null is ignored.
   */
  protected void putChildStructure(DOMStructure child)
  {
    if (child == null)
    {
      // no child structure, nothing to do
    } else
    {
      // sets the parent of the child
      child.setParentStructure(this);
    }
  }

  protected void setParentStructure(DOMStructure structure)
  {
    try
    {
      // A null structure is always accepted; clearing the link relies on this. Any non-null value
      // is rejected once a parent is set, whether it is the same parent or another one.
      if (parentStructure != null && parentStructure == structure)
        throw new MarshalException("ParentStructure of " + getLocalName() +
          " cannot be set twice to the same value " +
          parentStructure.getLocalName());
      else if (parentStructure != null && structure != null)
        throw new MarshalException("ParentStructure of " + getLocalName() +
          " cannot be set twice. " + " Currently value " +
          parentStructure.getLocalName() + " cannot be set to " +
          structure.getLocalName());

      this.parentStructure = structure;
    } catch (Exception ex)
    {
      throw sneakyThrow(ex);
    }
  }

  /**
   * A static helper lets subclasses in other packages reach this protected method on any
   * DOMStructure, which protected access through a reference of this type would not allow.
   */
  protected static DOMStructure getParentStructureOf(DOMStructure structure)
  {
    return structure.getParentStructure();
  }

  protected DOMStructure getParentStructure()
  {
    return parentStructure;
  }

  /**
   * Utility method for wrapping an arbitrary DOM Node so it can be included in
   * a new DOM document.
   */
  public static DOMStructure wrapNode(Node wrapped)
  {
    return new NodeWrapper(wrapped);
  }

  /**
   * A static helper lets subclasses in other packages reset any DOMStructure, which protected
   * access through a reference of this type would not allow.
   */
  protected static void clearMarshalling(DOMStructure structure)
  {
    structure.clearMarshalling();
  }

  /**
   * Children are cleared before this node is detached from its DOM parent. The state goes back to
   * STATE_CREATED, so the next marshal builds a new element. The parent link is dropped so
   * setParentStructure can be called again.
   */
  protected void clearMarshalling()
  {
    List children = getChildStructures();
    if (children != null && children.size() > 0)
    {
      Iterator it = children.iterator();
      while (it.hasNext())
      {
        ((DOMStructure)it.next()).clearMarshalling();
      }
    }
    if (node != null)
    {
      Node parent = getNode().getParentNode();
      if (parent != null)
      {
        parent.removeChild(node);
      }
    }
    node = (Node)null;
    parentStructure = (DOMStructure)null;
    state_ = DOMStructure.STATE_CREATED;
  }

  /**
   * Configures this library to behave as it did prior to 1.14.
   * @param b If <code>true</code> then {@link #getHere()} returns the node
   * itself even if it has a <code>URI</code> attribute, otherwise not.
   */
  public static void setBackToCompatibilityPrior1_14(boolean b)
  {
    // This static flag affects every instance in the class loader.
    compatibilityPrior1_14 = b;
  }

  /**
   * This returns the unqualified URI attribute node when there is one, and otherwise the element.
   * With the compatibility flag set, the element is always returned.
   */
  protected Node getHere()
  {
    // use the URI attribute of the node as here node, if there is one
    Node ni = getNode();
    if (ni != null && !compatibilityPrior1_14)
    {
      NamedNodeMap attributes = ni.getAttributes();
      if (attributes != null)
      {
        Node item = attributes.getNamedItemNS(null, "URI");
        if (item != null)
        {
          ni = item;
        }
      }
    }
    return ni;
  }

  /**
   * Only used for exception message generation when something goes wrong
   * @return the version string of the child structures, empty by default
   */
  protected String getChildStructureVersion()
  {
    return "";
  }

  public String toString()
  {
    String sState = getClass().getName() + "(";
    switch (state_)
    {
      case STATE_CREATED:
        sState += "STATE_CREATED";
        break;
      case STATE_UNINITIALIZED:
        sState += "STATE_UNINITIALIZED";
        break;
      case STATE_MARSHALED:
        sState += "STATE_MARSHALED";
        break;
      case STATE_UNMARSHALED:
        sState += "STATE_UNMARSHALED";
        break;
      default:
        sState += "STATE_UNKNOWN " + state_;
    }
    sState += ")";

    // Any method call on a PlaceholderNode throws, so it must not be printed.
    if (node != null && !(node instanceof PlaceholderNode))
      sState += " : " + DOMUtils.nodeToString(node);

    return sState;
  }

  /**
   * Loads the class of the given name, turning a missing class into a
   * <code>NoClassDefFoundError</code>.
   */
  static Class classForName(String className)
  {
    try
    {
      // A missing class becomes NoClassDefFoundError, an Error. The static initializer therefore
      // catches Throwable, not just exceptions.
      return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // The type parameter is inferred as RuntimeException at each call site, so the compiler treats
    // the argument as unchecked. The cast is erased, so the original checked exception is thrown
    // unchanged. The RuntimeException return type only lets callers write "throw
    // sneakyThrow(...)"; this method never returns.
    throw (T)thrown;
  }
  
  /**
   * Class to wrap any Node. Note: equals() is not overwritten, so the wrapped 
   * Element is NOT equal to another one with the same content
   */
  protected static final class NodeWrapper extends DOMStructure
  {
    /**
     * Create a new <code>DOMStructure</code> that can be
     * included in a DOM tree and that wraps the provided
     * <code>Node</code>.
     * @param wrapped the Node to wrap
     */
    protected NodeWrapper(Node wrapped)
    {
      // this.node is still null here, so setNode skips its consistency check. Any node type is
      // accepted, and so is null, unlike the checked constructor.
      try {
        setNode(wrapped);
      } catch (MarshalException e) {
        e.printStackTrace();
        throw new RuntimeException(e.getMessage());
      }
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
     */
    public String getLocalName()
    {
      return getNode().getLocalName();
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
     */
    public String getNamespace()
    {
      return getNode().getNamespaceURI();
    }

    /**
     * The wrapped node stays in place and the state is unchanged. Only the parent link is cleared,
     * so the wrapper can be marshaled under another parent.
     */
    protected void clearMarshalling()
    {
      List children = getChildStructures();
      if (children != null && children.size() > 0)
      {
        Iterator it = children.iterator();
        while (it.hasNext())
        {
          ((DOMStructure)it.next()).clearMarshalling();
        }
      }
      setParentStructure(null);
    }

    /**
     * Clone getNode() into parent
     * @param context the <code>DOMCryptoContext</code> 
     */
    public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context,
      Node parent, Node nextSibling) throws MarshalException
    {
      // nextSibling is ignored; the copy is always appended at the end.
      Document parentDocument = parent.getOwnerDocument();
      Node node = getNode();
      // clone getNode() into parent
      if (node.getOwnerDocument() != parentDocument){
        // node has to be imported into the document
        setNode(parent.appendChild(parentDocument.importNode(getNode(), true)));
      } else {
        // node needs to be cloned for marshalling
        if (parent == node.getParentNode()){
          throw new MarshalException("A wrapped Node either has to be in another document so it can be imported, but it should not be marhalled twice into the same parent.");
        }
        // The stored node becomes the copy, so a later marshal copies the copy, not the node first
        // wrapped.
        setNode(parent.appendChild(node.cloneNode(true)));
      }
      return getNode();
    }
  }
}
