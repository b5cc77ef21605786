package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPathEvaluator based on the javax.xml.xpath API.
 */
public class XPathApiXPathEvaluator extends XPathEvaluator {

  /**
   * Class PrefixNamespaceContext
   */
  private class PrefixNamespaceContext implements NamespaceContext {

    private NamespaceContext delegate_;
    private Map prefixMap_;
    private Map reverseMap_;

    /**
     * Class Cosntructor.
     * 
     * @param delegate NamespaceContext
     * @param prefixMap Map
     */
    public PrefixNamespaceContext(NamespaceContext delegate, Map prefixMap, Node hereNode) {
      // Lookups try the supplied prefix map first, then the delegate, then the declarations in
      // scope at the evaluator's here node.
      delegate_ = delegate;
      // The evaluator's prefix map always holds at least the extension prefix, so from this
      // class's constructor the map is never empty.
      if (prefixMap != null && prefixMap.size() != 0) {
        prefixMap_ = new HashMap() {
          public Object put(Object key, Object value) {
            return super.put((String) key, (String) value);
          }
        };

        prefixMap_.putAll(prefixMap);

        // The extension prefix always maps to the extension URI, overriding any caller mapping for
        // the same prefix.
        prefixMap_.put(XPATH_EXT_FUNC_NS_PREFIX, XPATH_EXT_FUNC_NS_URI);
      }
    }

    /**
     * getNamespaceURI
     * 
     * @param prefix String
     * @return String
     */
    public String getNamespaceURI(String prefix) {

      String result = null;

      if (prefixMap_ != null) {
        result = (String) prefixMap_.get(prefix);
      }

      if (result == null) {
        if (delegate_ != null) {
          result = delegate_.getNamespaceURI(prefix);
        }
      }

      if (result == null) {
        // hereNode_ is the evaluator's here node, set in the superclass constructor.
        if (hereNode_ != null) {
          result = hereNode_.lookupNamespaceURI(prefix);
        }
      }

      // An unknown prefix yields an empty string rather than null.
      return result == null? "" : result;
    }

    /**
     * reverseLookup
     * 
     * @param namespaceURI String
     * @return Object
     */
    private Object reverseLookup(String namespaceURI) {

      // The reverse map is built once, on first use, from prefixMap_. A URI bound to several
      // prefixes maps to a List of them.
      if (reverseMap_ != null) {
        return reverseMap_.get(namespaceURI);
      } else if (prefixMap_ != null) {
        reverseMap_ = new HashMap();

        Set entries = prefixMap_.entrySet();

        Iterator i = entries.iterator();
        while (i.hasNext()) {
          Map.Entry entry = (Map.Entry) i.next();

          Object oldValue = reverseMap_.put(entry.getValue(), entry.getKey());

          if (oldValue != null) {
            if (oldValue instanceof List) {
              List l = (List) oldValue;

              // The first put returned the existing list and stored the new prefix. Putting the
              // list back returns that prefix, which is then appended. So a URI bound to prefixes
              // a and b maps to [a, b].
              l.add(reverseMap_.put(entry.getValue(), oldValue));
            } else {
              List l = new ArrayList();

              l.add(oldValue);

              l.add(entry.getKey());

              reverseMap_.put(entry.getValue(), l);
            }
          }
        }

        // After building, the recursive call answers from the reverse map.
        return reverseLookup(namespaceURI);
      }
      return null;
    }

    /**
     * getPrefix
     * 
     * @param namespaceURI String
     * @return String
     */
    public String getPrefix(String namespaceURI) {

      Object reverseResult = reverseLookup(namespaceURI);
      if (reverseResult == null) {
        return delegate_.getPrefix(namespaceURI);
      } else if (reverseResult instanceof Collection) {
        Collection c = (Collection) reverseResult;
        // With several prefixes for a URI, the one returned depends on HashMap iteration order.
        return (String) (c.iterator().next());
      } else {
        return (String) reverseResult;
      }
    }

    /**
     * getPrefixes
     * 
     * @param namespaceURI String
     * @return Iterator
     */
    public Iterator getPrefixes(String namespaceURI) {

      Object reverseResult = reverseLookup(namespaceURI);
      // Local prefixes come first, followed by the delegate's. The returned iterator cannot
      // remove.
      Iterator result = delegate_.getPrefixes(namespaceURI);
      if (reverseResult == null) {
        return delegate_.getPrefixes(namespaceURI);
      } else if (reverseResult instanceof Collection) {
        Collection c = new ArrayList((Collection) reverseResult);

        while (result.hasNext()) {
          c.add(result.next());
        }

        return Collections.unmodifiableCollection(c).iterator();
      } else if (reverseResult instanceof String) {
        List l = new ArrayList();
        l.add(reverseResult);

        while (result.hasNext()) {
          l.add(result.next());
        }

        return Collections.unmodifiableCollection(l).iterator();
      } else {
        throw new XPathApiXPathEvaluatorRuntimeException(getClass().getName()
            + ": Unexpected Error Occurred");
      }
    }
  }

  /**
   * Class ExtensionFunctionResolver
   */
  private class ExtensionFunctionResolver implements XPathFunctionResolver {

    /**
     * In the extension namespace, only here() with no arguments and id() with one argument are
     * provided. Other names there get a function that throws when evaluated. Names in other
     * namespaces go to the delegate.
     */
    private XPathFunctionResolver delegate_;
    private Node hereNode_;

    /**
     * Class Constructor.
     * 
     * @param delegate XPathFunctionResolver
     */
    public ExtensionFunctionResolver(XPathFunctionResolver delegate) {
      delegate_ = delegate;
    }

    /**
     * resolveFunction
     * 
     * @param name QName
     * @param arity int
     * @return XPathFunction
     */
    public XPathFunction resolveFunction(QName name, int arity) {

      String localName = name.getLocalPart();
      if (XPATH_EXT_FUNC_NS_URI.equals(name.getNamespaceURI())) {
        if ("here".equals(localName)) {
          if (arity == 0) {
            return new HereFunction();
          }
        }
        if ("id".equals(localName)) {
          if (arity == 1) {
            return new IdFunction(hereNode_);
          }
        }
      } else if (delegate_ != null) {
        return delegate_.resolveFunction(name, arity);
      }

      return new XPathFunction() {
        public Object evaluate(List args) throws XPathFunctionException {
          throw new XPathFunctionException("Xalan's Extensions are insecure: {" + name.getNamespaceURI()
              + "}" + name.getLocalPart());
        }
      };
    }

    /**
     * Method assignHereNode
     * 
     * @param hereNode Node
     */
    private void assignHereNode(Node hereNode) {
      hereNode_ = hereNode;
    }

    /**
     * Class IdFunction
     */
    private class IdFunction implements XPathFunction {

      Document doc_;

      /**
       * Stores the hereNode, so that the id call can be resolved later
       * 
       * @param hereNode Node
       */
      IdFunction(Node hereNode) {
        // IDs are looked up in the here node's owner document, or in the node itself when it is a
        // Document.
        doc_ = (hereNode.getNodeType() == Node.DOCUMENT_NODE)? (Document) hereNode : hereNode.getOwnerDocument();
      }

      /**
       * evaluate
       * 
       * @param args List
       * @return Object
       * @throws XPathFunctionException
       */
      public Object evaluate(List args) throws XPathFunctionException {

        if (args.size() != 1) {
          throw new XPathFunctionException(getClass() + " takes only one argument");
        }

        Element result = null;
        Object id = args.get(0);

        if (doc_ != null) {
          result = doc_.getElementById(id.toString());
        }

        // Falls back to IDs registered in the crypto context when the document does not know the
        // ID.
        if (result == null && cryptoContext_ != null) {
          result = cryptoContext_.getElementById(id.toString());
        }
        return Nodes.singletonNodeList(result);
      }
    }

    /**
     * Class HereFunction
     */
    private class HereFunction implements XPathFunction {

      /**
       * evaluate
       * 
       * @param args List
       * @return NodeList
       * @throws XPathFunctionException
       */
      public Object evaluate(List args) throws XPathFunctionException {

        if (args == null || args.size() == 0) {
          // Returns the list built from the here node given at construction, not the node passed
          // to evaluate.
          return hereResult_;
        }

        throw new XPathFunctionException(getClass() + " takes no arguments");
      }
    }
  }

  /**
   * Class XPathApiXPathEvaluatorRuntimeException
   */
  public static class XPathApiXPathEvaluatorRuntimeException extends RuntimeException {

    /**
     * Class Constructor.
     * 
     * @param msg String
     */
    public XPathApiXPathEvaluatorRuntimeException(String msg) {
      super(msg);
    }
  }

  private XPathExpression compiledExpression_;
  private ExtensionFunctionResolver functionResolver_;

  /**
   * Constructor of XPathApiXPathEvaluator.
   * 
   * An instance of XPathEvaluator can be reused to evaluate the same expression several times.
   * 
   * @param xpathExpr String A xpath expression
   * @param hereNode Node A node to used tp pass to the evaluate method. (corresponds to here())
   * @param namespaces Map An Map with the namespaces to be used. keys are prefix values uri of the
   *          namespace.
   * @throws XPathException if this expression cannot be compiled.
   */
  public XPathApiXPathEvaluator(String xpathExpr, Node hereNode, Map namespaces,
      DOMCryptoContext context) throws XPathException {
    super(xpathExpr, hereNode, namespaces, context);

    String expression = xpathExpr;

    // here() and id() are mapped to the extension namespace,
    // where they are resolved by ExtensionFunctionResolver
    expression = prefixExtFunc(expression, "here()");

    expression = prefixExtFunc(expression, "id(");

    // JAXP looks up an XPathFactory for an object model through the system property named after
    // the factory class, followed by ":" and the model URI.
    String xpathFactoryProperty = "javax.xml.xpath.XPathFactory" + ":"
        + "http://java.sun.com/jaxp/xpath/dom";

    // Set only when absent, so an existing JVM-wide setting takes precedence.
    if (XSecProvider.getSysProperty(xpathFactoryProperty) == null) {
      XSecProvider.setSysProperty(xpathFactoryProperty,
          XSecProvider.getPackageName("org.apache.xpath") + ".jaxp.XPathFactoryImpl");
    }

    XPathFactory fac = XPathFactory.newInstance();

    // A caller may supply its own function resolver through a context property keyed by the
    // resolver interface name.
    Object resolver = context.getProperty(XPathFunctionResolver.class.getName());

    if (resolver == null) {
      // if no resolver is set, every other function call
      // is rejected with a runtime exception
      resolver = new XPathFunctionResolver() {
        public XPathFunction resolveFunction(QName functionName, int arity) {
          throw new XPathApiXPathEvaluatorRuntimeException("Xalan's extensions are insecure");
        }
      };
    }

    XPath xpath = fac.newXPath();
    functionResolver_ = new ExtensionFunctionResolver((XPathFunctionResolver) resolver);
    xpath.setXPathFunctionResolver(functionResolver_);
    // Wraps the factory's default namespace context with the caller's prefixes and the extension
    // prefix.
    xpath.setNamespaceContext(new PrefixNamespaceContext(xpath.getNamespaceContext(),
        this.additionalNSPrefixes_, hereNode));

    try {
      // Compiled once, so the same expression can be evaluated repeatedly.
      compiledExpression_ = xpath.compile(expression);
    } catch (XPathExpressionException ex) {
      throw new XPathException(ex);
    }
  }

  /**
   * Evaluates the XPath expression and computes the NodeList.
   * 
   * @return the NodeList.
   * @param node a context node to evaluate the XPath expression on.
   * @throws XPathException if evaluation fails.
   */
  public Iterator evaluate(Node node) throws XPathException {

    // Set before each evaluation so functions resolved during this call see the current context
    // node.
    functionResolver_.assignHereNode(node);
    try {
      org.w3c.dom.NodeList nList = (org.w3c.dom.NodeList) compiledExpression_.evaluate(node,
          XPathConstants.NODESET);
      return Nodes.iterator(nList);
    } catch (XPathExpressionException ex) {
      throw new XPathException(ex);
    } catch (XPathApiXPathEvaluatorRuntimeException ex) {
      throw new XPathException(ex);
    }
  }

  /**
   * Evaluates boolean value of the XPath expression.
   * 
   * @return the boolean value. Used for XPointer only.
   * @param node a context node to evaluate the XPath expression on (HERE).
   * @throws XPathException if evaluation fails.
   */
  public boolean evaluateBoolean(Node node) throws XPathException {

    functionResolver_.assignHereNode(node);
    try {
      return ((Boolean) compiledExpression_.evaluate(node, XPathConstants.BOOLEAN)).booleanValue();
    } catch (XPathExpressionException ex) {
      throw new XPathException(ex);
    } catch (XPathApiXPathEvaluatorRuntimeException ex) {
      throw new XPathException(ex);
    }
  }
}
