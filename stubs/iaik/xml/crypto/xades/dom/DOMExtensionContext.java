// Stand-in for IAIK's iaik.xml.crypto.xades.dom.DOMExtensionContext: called members only, written from the callers;
// the context for adding unsigned XAdES properties to a signature (time-stamps, validation data, countersignatures),
// carrying properties, namespace prefixes, base URI and dereferencer over to a countersignature's sign context.
package iaik.xml.crypto.xades.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Node;

public class DOMExtensionContext extends iaik.xml.crypto.dom.DOMCryptoContext {
  private java.util.Map<String, Object> properties_;

  public DOMExtensionContext() {
  }

  public Object setProperty(String name, Object value) {
    if (properties_ == null) properties_ = new java.util.HashMap<>();
    properties_.put(name, value);
    return super.setProperty(name, value);
  }

  /** A sign context for a countersignature, to be marshalled under parent, with this context's settings. */
  public DOMSignContext createCounterSignContext(KeySelector keySelector, Node parent) {
    DOMSignContext sc = new DOMSignContext(keySelector, parent);
    if (properties_ != null)
      for (java.util.Map.Entry<String, Object> p : properties_.entrySet()) sc.setProperty(p.getKey(), p.getValue());
    sc.setBaseURI(getBaseURI());
    sc.setURIDereferencer(getURIDereferencer());
    sc.setDefaultNamespacePrefix(getDefaultNamespacePrefix());
    sc.putNamespacePrefix(XadesDOMStructure.XADES_NS, getNamespacePrefix(XadesDOMStructure.XADES_NS, null));
    return sc;
  }
}
