// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationRefsImpl: called members only, written from the callers;
// the XAdES AttributeRevocationRefs element.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttributeRevocationRefsImpl extends CompleteRevocationRefsTypeImpl implements AttributeRevocationRefs {
  public AttributeRevocationRefsImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
    super(crlRefs, ocspRefs, otherRefs, id);
  }

  public AttributeRevocationRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "AttributeRevocationRefs";
  }
}
