package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.Nodes;

import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.ExtensionsProvider;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.FuncExtFunction;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Evaluates one XPath expression with the Xalan XPath API. The expression is compiled once in the
 * constructor and can then be run against any context node, giving either a node iterator or a
 * boolean. Prefixes resolve first from the extra prefix map and then from the here node's scope,
 * and calls to here() and id() are answered by an inner extension provider. Xalan's
 * TransformerException is wrapped in XPathException, which is rethrown even though the methods do
 * not declare it.
 */
public class XPathEvaluatorOld extends XPathEvaluator {

  // XPath evaluation context
  private XPathContext xpathContext;

  // Prefix resolution for XPath expression
  private PrefixResolver prefixResolver;

  // compiled XPath
  private XPath xpath;

  // extension function provider (here(), id())
  private XPathContextOwner contextOwner;

  public XPathEvaluatorOld(String expression, Node hereNode,
      Map namespaces, DOMCryptoContext cryptoContext) {
    super(expression, hereNode, namespaces, cryptoContext);

    // here() and id( are rewritten through prefixExtFunc before parsing, because the provider
    // below answers here and id only under the extension namespace URI it compares against.
    expression = prefixExtFunc(expression, "here()");
    expression = prefixExtFunc(expression, "id(");

    // setup XPath context, prefixResolver and parse context
    contextOwner = new XPathContextOwner();
    // contextOwner owns the context, and Xalan consults it as its ExtensionsProvider whenever an
    // extension function is called.
    xpathContext = new XPathContext(contextOwner);
    prefixResolver = new PrefixResolver(hereNode, additionalNSPrefixes_);

    // now parse XPath expression
    try {
      xpath = new XPath(expression, null, prefixResolver, // prefix Resolver
          org.apache.xpath.XPath.SELECT, // type
          null);
    } catch (javax.xml.transform.TransformerException e) {
      // The constructor declares no checked exception, so a parse failure escapes as an undeclared
      // XPathException.
      throw sneakyThrow(new XPathException(e));
    }
  }

  public java.util.Iterator evaluate(Node node) {
    try {
      try {
        XObject result = xpath.execute(xpathContext, // context
            node, // context node
            prefixResolver // prefix resolving
            );
        // nodeset() demands a node-set result, and Nodes.iterator turns that node set into the
        // Iterator that is returned.
        return Nodes.iterator(result.nodeset());
      } catch (javax.xml.transform.TransformerException e) {
        throw new XPathException(e);
      }
    } catch (XPathException e) {
      throw sneakyThrow(e);
    }
  }

  public boolean evaluateBoolean(Node node) {
    try {
      try {
        // bool() applies the XPath boolean() conversion, so a non-empty node set, a non-zero
        // number or a non-empty string counts as true.
        return xpath.execute(xpathContext, // context
            node, // context node
            prefixResolver // prefix resolving
            ).bool();
      } catch (javax.xml.transform.TransformerException e) {
        e.printStackTrace();
        throw new XPathException(e);
      }
    } catch (XPathException e) {
      throw sneakyThrow(e);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown) throws T {
    // At each call site T is inferred as RuntimeException, and the erased cast never checks it, so
    // any Throwable passes through unwrapped. Because the method never returns normally, callers
    // write throw sneakyThrow(...).
    throw (T) thrown;
  }

  public class PrefixResolver extends PrefixResolverDefault {

    Map namespaces;

    PrefixResolver(Node here, Map namespaces) {
      super(here);
      this.namespaces = namespaces;
    }

    public String getNamespaceForPrefix(String prefix) {
      String uri;
      // containsKey is used instead of a null check, so the extra map overrides the here node's
      // scope even when it maps a prefix to null. The map itself must not be null.
      if (namespaces.containsKey(prefix))
        uri = (String) namespaces.get(prefix);
      else
        uri = super.getNamespaceForPrefix(prefix);
      return uri;
    }
  }

  public class XPathContextOwner implements ExtensionsProvider {

    private Node getContextNode() {
      // Returns the node Xalan is currently evaluating at, read through the enclosing evaluator's
      // XPathContext.
      return getXPathContext(
          XPathEvaluatorOld.this).getExpressionContext().getContextNode();
    };

    private Element findElementById(Node node, String idOrName) {
      Element element;
      Document doc;
      // A Document has no owner document, so a document context node is searched directly.
      if (node.getNodeType() == Node.DOCUMENT_NODE)
        doc = (Document) node; // search context node document
      else
        doc = node.getOwnerDocument();
      // getElementById finds only the attributes that the DOM knows as ID attributes.
      element = doc.getElementById(idOrName); // DOM IDs
      return element;
    }

    public boolean functionAvailable(String finalURI, String funcName)
        throws TransformerException {
      return ("http://www.xpath-ext.example/#xpath-ext".equals(
          finalURI)
          && ("here".equals(funcName) || "id".equals(funcName)));
    }

    public boolean elementAvailable(String finalURI, String funcName)
        throws TransformerException {
      // The provider supports no extension elements, only the two functions.
      return false;
    }

    public Object extFunction(String finalURI, String funcName,
        java.util.Vector argv, Object methodKey)
        throws javax.xml.transform.TransformerException {
      if ("http://www.xpath-ext.example/#xpath-ext".equals(finalURI)) {
        if ("here".equals(funcName)) {
          // here() ignores its arguments and returns whatever is stored in hereResult_.
          return hereResult_;
        } else if ("id".equals(funcName) && argv.size() == 1
            && argv.get(0) instanceof XString) {
          // id() takes exactly one string argument. The context node's document is searched first,
          // then the IDs registered with the DOMCryptoContext, and null is returned when neither
          // knows the ID.
          Element elm = null;
          String arg = ((XString) argv.get(0)).str();
          Node node = getContextNode();
          if (node != null) {
            elm = findElementById(node, arg);
          }
          if (elm == null && cryptoContext_ != null) {
            elm = cryptoContext_.getElementById(arg);
          }
          return elm;
        }
      }
      // Any other function lands here, and so does id() called with a non-string argument or the
      // wrong number of arguments.
      throw new javax.xml.transform.TransformerException("Function "
          + finalURI + ":" + funcName + " not available.");
    }

    public Object extFunction(FuncExtFunction fe, java.util.Vector argVec)
        throws javax.xml.transform.TransformerException {
      // This is the variant Xalan calls for a compiled function call; it delegates to the
      // name-based form using the call's namespace and function name.
      return extFunction(fe.getNamespace(), fe.getFunctionName(),
          argVec, fe.getMethodKey());
    }

  }

  static org.apache.xpath.XPathContext getXPathContext(
      XPathEvaluatorOld eval) {
    return eval.xpathContext;
  }

}
