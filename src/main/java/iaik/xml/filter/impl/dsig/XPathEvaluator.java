package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Nodes;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p/>
 * Title: XPathEvaluator
 * </p>
 * <p/>
 * <p/>
 * Description: provides methods needed to evaluate xpath expressions which are defined in
 * transformations or in javax.xml.crypto.dsig.XPathFilter2
 * </p>
 */

public abstract class XPathEvaluator {

  protected static long timesum = 0;

  /** The current xpath evaluator */
  private static final java.lang.reflect.Constructor xpathConstructor;

  /** Prefix that will be used for external xpath extension functions */
  protected static final String XPATH_EXT_FUNC_NS_PREFIX = "iaik-xpath-ext";

  /** URI for external xpath extension functions */
  protected static final String XPATH_EXT_FUNC_NS_URI = "http://www.iaik.at/#" + XPATH_EXT_FUNC_NS_PREFIX;

  protected HashMap additionalNSPrefixes_;

  /** The node to be used if here() function is called */
  protected Node hereNode_;

  protected DOMCryptoContext cryptoContext_;

  /** The result of the here function */
  protected NodeList hereResult_;

  static {

    // The older evaluator is preferred when it can be loaded. Any failure to load it is ignored.
    Class cl = null;

    try {

      cl = XSecProvider.classForName("iaik.xml.filter.impl.dsig.XPathEvaluatorOld");
    } catch (Throwable ex) {

    }
    try {

      if (cl == null) {

        // Use the javax.xml.xpath based evaluator only after every JAXP XPath class it depends on
        // has been found.
        String[] requiredClasses = {"javax.xml.XMLConstants",
            "javax.xml.namespace.NamespaceContext", "javax.xml.namespace.QName",
            "javax.xml.xpath.XPath", "javax.xml.xpath.XPathConstants",
            "javax.xml.xpath.XPathExpression", "javax.xml.xpath.XPathExpressionException",
            "javax.xml.xpath.XPathFactory", "javax.xml.xpath.XPathFunction",
            "javax.xml.xpath.XPathFunctionException", "javax.xml.xpath.XPathFunctionResolver"};

        for (int i = 0; i < requiredClasses.length; i++) {
          loadClassOrFail(requiredClasses[i]);
        }
        cl = loadClassOrFail("iaik.xml.filter.impl.dsig.XPathApiXPathEvaluator");
      }

    } catch (ClassNotFoundException ex) {

      cl = null;
    }

    xpathConstructor = (cl == null) ? null : getEvaluatorConstructor(cl);

  }

  static java.lang.Class stringClass;
  static java.lang.Class nodeClass;
  static java.lang.Class mapClass;
  static java.lang.Class cryptoContextClass;

  /**
   * Returns the (String, Node, Map, DOMCryptoContext) constructor of the given evaluator class.
   * 
   * @param xpathClass Class loaded by reflection depending on the available xpath library
   */
  static private java.lang.reflect.Constructor getEvaluatorConstructor(java.lang.Class xpathClass) {
    try {

      // Every evaluator class must offer a public (String, Node, Map, DOMCryptoContext)
      // constructor. The parameter classes are cached in static fields on first use.
      java.lang.reflect.Constructor xpathConstructor = xpathClass.getConstructor(new Class[] {
          (stringClass==null ? (stringClass=loadClass("java.lang.String")) : stringClass),
          (nodeClass==null ? (nodeClass=loadClass("org.w3c.dom.Node")) : nodeClass),
          (mapClass==null ? (mapClass=loadClass("java.util.Map")) : mapClass),
          (cryptoContextClass==null ? (cryptoContextClass=loadClass("javax.xml.crypto.dom.DOMCryptoContext")) : cryptoContextClass)});
      return xpathConstructor;

    } catch (SecurityException ex) {

      // The original exception is exposed through getCause.
      throw new RuntimeException() {

        private final SecurityException cause;
        {

          cause = ex;
        }

        public Throwable getCause() {

          return cause;
        }
      };
    } catch (NoSuchMethodException ex) {

      throw new RuntimeException() {

        private final NoSuchMethodException cause;
        {

          cause = ex;
        }

        public Throwable getCause() {

          return cause;
        }
      };
    }
  }

  /**
   * classForName reports a missing class as null, and this method turns that into a
   * ClassNotFoundException.
   */
  private static java.lang.Class loadClassOrFail(String cName) throws ClassNotFoundException {

    Class result = XSecProvider.classForName(cName);
    if (result == null) {
      throw new ClassNotFoundException("Class not Found:  " + cName);
    }
    return result;
  }

  /**
   * Creates an XPathEvaluator.
   * 
   * An instance of XPathEvaluator can be reused to evaluate the same expression several times.
   * 
   * @param xpathExpr String A xpath expression
   * @param hereNode Node A node to used tp pass to the evaluate method. (corresponds to here())
   * @param namespaces Map An Map with the namespaces to be used. keys are prefix values uri of the
   *          namespace.
   * @throws XPathException if this expression cannot be compiled.
   */
  public static XPathEvaluator newXPathEvaluator(String xpathExpr, Node hereNode, Map namespaces,
      DOMCryptoContext context) throws XPathException {

    Map xpathNamespaces = new HashMap();

    if (namespaces != null) {
      xpathNamespaces.putAll(namespaces);
    }

    xpathNamespaces.put(XPATH_EXT_FUNC_NS_PREFIX, XPATH_EXT_FUNC_NS_URI);
    try {
      // A Class stored in the context under this key replaces the default evaluator for this call.
      Class resolvedClass = (Class) context.getProperty("iaik.xml.filter.impl.dsig.XPathEvaluator");

      if (resolvedClass != null) {
        return (XPathEvaluator) getEvaluatorConstructor(resolvedClass)
            .newInstance(new Object[] {xpathExpr, hereNode, namespaces, context});
      }
      return (XPathEvaluator) xpathConstructor.newInstance(new Object[] {xpathExpr, hereNode,
        namespaces, context});

    } catch (InstantiationException ex) {
      throw new XPathException("Error instantiating XPathEvaluator", ex);
    } catch (IllegalAccessException ex) {
      throw new XPathException("Error instantiating XPathEvaluator", ex);
    } catch (java.lang.reflect.InvocationTargetException ex) {
      throw new XPathException("Error instantiating XPathEvaluator", ex);
    } catch (java.lang.NullPointerException ex) {
      throw new XPathException("XPathEvaluator cannot be used, "
          + "maybe xerces and xalan are not availiable in the class path", ex);
    }

  }

  public XPathEvaluator(String xpathExpr, Node hereNode, Map namespaces, DOMCryptoContext context) {

    if (xpathExpr == null) {
      throw new NullPointerException("Argument 'xpathExpr' can not be null");
    }

    // The caller's map is copied, and the extension prefix is added last, so it always maps to the
    // extension URI.
    additionalNSPrefixes_ = new HashMap();

    if (namespaces != null) {
      additionalNSPrefixes_.putAll(namespaces);
    }

    additionalNSPrefixes_.put(XPATH_EXT_FUNC_NS_PREFIX, XPATH_EXT_FUNC_NS_URI);

    hereNode_ = hereNode;
    // Built once, so here() returns the same single-node list on every evaluation.
    hereResult_ = Nodes.singletonNodeList(hereNode_);

    cryptoContext_ = context;

  }

  /**
   * Inserts the extension function prefix before every occurrence of fullFuncName.
   * 
   * @param expression String
   * @param fullFuncName String
   * @return String
   */
  protected String prefixExtFunc(String expression, String fullFuncName) {

    StringBuffer newExpression = new StringBuffer();

    int lastPos = 0;
    int lastPos1 = lastPos;
    int pos1 = -1;
    // The search restarts one past the last match, so each occurrence is prefixed once and the
    // text from that match onward is kept. Example: "a|here()" becomes "a|iaik-xpath-ext:here()".
    while ((pos1 = expression.indexOf(fullFuncName, pos1 + 1)) != -1) {

      newExpression.append(expression.substring(lastPos1, pos1));
      newExpression.append(XPATH_EXT_FUNC_NS_PREFIX + ":");
      lastPos1 = pos1;
    }

    newExpression.append(expression.substring(lastPos1, expression.length()));

    return newExpression.toString();
  }

  /**
   * Evaluates the XPath expression and computes the NodeList.
   * 
   * @return the NodeList.
   * @param node a context node to evaluate the XPath expression on.
   * @throws XPathException if evaluation fails.
   */
  public abstract Iterator evaluate(Node node) throws XPathException;

  /**
   * Evaluates boolean value of the XPath expression.
   * 
   * @return the boolean value. Used for XPointer only.
   * @param node a context node to evaluate the XPath expression on (HERE).
   * @throws XPathException if evaluation fails.
   */
  public abstract boolean evaluateBoolean(Node node) throws XPathException;

  /**
   * Uses DOM Level 3 XPath. It returns the DOM implementation's feature object when that is an
   * XPathEvaluator, else tries to instantiate the Xalan DOM API evaluator. It returns null when
   * the feature is not advertised, getFeature is missing, or the fallback fails.
   */
  public static org.w3c.dom.xpath.XPathEvaluator newXPathEvaluator(DOMImplementation domImpl) throws XPathException {
    if (domImpl.hasFeature("+XPath", "3.0") || domImpl.hasFeature("XPath", "3.0")) {

      Method method = null;

      try {
        method = domImpl.getClass().getMethod(
            "getFeature",
            new Class[] {(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass),
                (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)});
      } catch (NoSuchMethodException ex) {
        // no getFeature method available
      }

      if (method != null) {

        Object feature;

        try {
          feature = method.invoke(domImpl, new String[] {"XPath", "3.0"});
        } catch (IllegalArgumentException ex) {
          throw new XPathException(ex);
        } catch (IllegalAccessException ex) {
          throw new XPathException(ex);
        } catch (InvocationTargetException ex) {
          throw new XPathException(ex);
        }

        if (feature instanceof org.w3c.dom.xpath.XPathEvaluator) {
          return (org.w3c.dom.xpath.XPathEvaluator) feature;
        }

        try {
          Class cl = XSecProvider.classForName(XSecProvider.getPackageName("org.apache.xpath")
              + ".domapi.XPathEvaluatorImpl");
          Class[] implemented = cl.getInterfaces();

          for (int i = 0; i < implemented.length; i++) {
            if (implemented[i].getName().equals("org.w3c.dom.xpath.XPathEvaluator")) {
              return (org.w3c.dom.xpath.XPathEvaluator) cl.newInstance();
            }
          }
        } catch (Exception ex) {
          // do not provide any xpath evaluation
          // just return null.
        }
      }
    }
    return null;
  }

  /**
   * Loads the named class.
   */
  static Class loadClass(String clsName) {
    try {
      // A missing class is turned into an unchecked NoClassDefFoundError, so callers need not
      // handle a checked exception.
      return Class.forName(clsName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
