/*
 * Resolves XPath namespace prefixes for an XPath evaluator in three tiers: the caller's prefix
 * map, then a fallback NamespaceContext, then the in-scope declarations of the evaluator's here
 * node. The reverse direction, URI to prefixes, comes from an inverted copy of the prefix map.
 * That copy is built on the first getPrefix or getPrefixes call and is never refreshed. The
 * fallback's answers are used when the map has none, or are appended after the map's own prefixes.
 */
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

/**
 * A NamespaceContext that wraps another NamespaceContext. If a namespace is not
 * resolved by the nested NamespaceContext, the namespace declaration scope of
 * the evaluator's here node is looked-up. Implementation to query the set of
 * prefixes is quite inefficient.
 */
class NamespaceMapContext implements NamespaceContext {
  private final XPathApiXPathEvaluator evaluator;

  public NamespaceMapContext(XPathApiXPathEvaluator evaluator,
      NamespaceContext fallback, Map namespaces, Node invocatioNode) {
    this.evaluator = evaluator;

    this.fallback = fallback;
    // A non-empty map is copied before the iaik-xpath-ext binding is added, so the caller's map
    // stays unchanged. A null or empty map leaves namespaces null, and then no extension binding
    // is registered.
    if (namespaces != null && namespaces.size() != 0) {
      // copy original namespaces if we add "iaik-xpath-ext"
      this.namespaces = new HashMap();
      this.namespaces.putAll(namespaces);
      this.namespaces.put("iaik-xpath-ext",
          "http://www.xpath-ext.example/#xpath-ext");

    }
  }

  private Map namespaces; // map prefixes to namespaces

  private NamespaceContext fallback; // NamespaceContext to fall-back

  /**
   * Inverted namespaces map: each URI maps to a single prefix String, or to a List when several
   * prefixes share that URI.
   */
  private Map reverseMap;

  public String getNamespaceURI(String prefix) {

    String result = null;
    // check user namespace bindings
    if (namespaces != null)
      result = (String) namespaces.get(prefix);
    if (result == null && fallback != null)
      result = fallback.getNamespaceURI(prefix);

    // resolve NS prefixes
    if (result == null && evaluator.hereNode_ != null)
      result = evaluator.hereNode_.lookupNamespaceURI(prefix);

    // An unresolved prefix yields XMLConstants.NULL_NS_URI rather than null, as the
    // NamespaceContext contract requires.
    if (result == null)
      result = XMLConstants.NULL_NS_URI;
    return result;
  }

  // builds the namespace to prefix(es) map on first use

  private Object reverseLookup(String nsuri) {
    if (reverseMap != null) {
      return reverseMap.get(nsuri);

    } else if (namespaces != null) {
      reverseMap = new HashMap();
      Set set = namespaces.entrySet();
      Iterator it = set.iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        // Example: prefixes a and b both bound to U give U -> [a, b]. A third prefix c is appended
        // to that list, and the list is put back in place of the c that the put just stored.
        Object old = reverseMap.put(entry.getValue(), entry.getKey());
        if (old != null) {
          if (old instanceof List)
            ((List) old).add(reverseMap.put(entry.getValue(), old));
          else {
            List l = new ArrayList();
            l.add(old);
            l.add(entry.getKey());

            reverseMap.put(entry.getValue(), l);
          }
        }
      }
      // The second call finds reverseMap built and answers from it. When namespaces is null the
      // map is never built, and every lookup falls through to null.
      return reverseLookup(nsuri);
    }
    return null;
  }

  public String getPrefix(String nsuri) {

    Object prefix = reverseLookup(nsuri);
    if (prefix == null) {
      return fallback != null ? fallback.getPrefix(nsuri) : null;
    }
    // When several prefixes share one URI, only the first one in the collected list is returned.
    if (prefix instanceof Collection)
      return (String) ((Collection) prefix).iterator().next();
    return (String) prefix;
  }

  public Iterator getPrefixes(String nsuri) {
    Object prefixes = reverseLookup(nsuri);
    Iterator it = fallback != null ? fallback.getPrefixes(nsuri)
        : Collections.EMPTY_LIST.iterator();

    if (prefixes == null)
      return it;
    // The map's own prefixes come first, then the fallback's, and the returned iterator cannot
    // remove anything.
    if (prefixes instanceof Collection) {
      Collection coll = new ArrayList((Collection) prefixes);
      while (it.hasNext())
        coll.add(it.next());
      return Collections.unmodifiableCollection(coll).iterator();
    } else if (prefixes instanceof String) {
      List l = new ArrayList();
      l.add(prefixes);
      while (it.hasNext())
        l.add(it.next());
      return Collections.unmodifiableCollection(l).iterator();
    }
    // Reached only if a map value is neither a Collection nor a String.
    throw new XPathApiXPathEvaluator.XPathApiXPathEvaluatorRuntimeException(
        this.getClass().getName() + ": Unexpected Error Occurred");
  }

}
