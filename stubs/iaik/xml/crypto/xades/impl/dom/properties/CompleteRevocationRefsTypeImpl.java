// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CompleteRevocationRefsTypeImpl: called members only, written from the callers;
// the common content of CompleteRevocationRefs and AttributeRevocationRefs (CRLRefs, OCSPRefs, OtherRefs).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public abstract class CompleteRevocationRefsTypeImpl extends XadesPropertyContainer {
  protected CompleteRevocationRefsTypeImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
    super(id, crlRefs == null || crlRefs.isEmpty() ? null : new XadesGroup("CRLRefs", crlRefs),
        ocspRefs == null || ocspRefs.isEmpty() ? null : new OCSPRefsImpl(ocspRefs),
        otherRefs == null || otherRefs.isEmpty() ? null : new OtherRefsImpl(otherRefs));
  }

  protected CompleteRevocationRefsTypeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public List getCRLRefs() {
    XadesGroup g = (XadesGroup) child(XadesGroup.class);
    return g == null ? Collections.EMPTY_LIST : g.getChildren();
  }

  public List getOCSPRefs() {
    OCSPRefsImpl r = (OCSPRefsImpl) child(OCSPRefsImpl.class);
    return r == null ? Collections.EMPTY_LIST : r.getOCSPRefs();
  }

  public List getOtherRefs() {
    OtherRefsImpl r = (OtherRefsImpl) child(OtherRefsImpl.class);
    return r == null ? Collections.EMPTY_LIST : r.getOtherRefs();
  }
}
