/*
 * Keeps only the nodes of the wrapped iterator for which a single XPath expression, built once in
 * the constructor, evaluates to true.
 */
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Skips the nodes for which the given XPath expression evaluates to false.
 */
public class XPathSieve extends FilterIterator {

  protected XPathEvaluator evaluator_;

  public XPathSieve(Iterator iterator_, String expression,
      Node hereNode, Map namespaces, DOMCryptoContext cryptoContext)
      throws XPathException {
    super(iterator_);
    this.iterator_ = iterator_;

    evaluator_ = XPathEvaluator.newXPathEvaluator(expression, hereNode,
        namespaces, cryptoContext);
  }

  public boolean skip(Object obj) {
    boolean match;
    try {
      // Each node serves as its own context node. An evaluation failure is rethrown as
      // SkipException, because skip declares no checked exception.
      match = evaluator_.evaluateBoolean((Node) obj);
    } catch (XPathException e) {
      e.printStackTrace();
      throw new SkipException(e);
    }

    return !match;
  }

}
