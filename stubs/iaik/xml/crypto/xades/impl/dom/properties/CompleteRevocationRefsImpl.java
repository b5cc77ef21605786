// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CompleteRevocationRefsImpl: called members only, written from the callers;
// the XAdES CompleteRevocationRefs element.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CompleteRevocationRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CompleteRevocationRefsImpl extends CompleteRevocationRefsTypeImpl implements CompleteRevocationRefs {
  public CompleteRevocationRefsImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
    super(crlRefs, ocspRefs, otherRefs, id);
  }

  public CompleteRevocationRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "CompleteRevocationRefs";
  }
}
