// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CompleteCertificateRefsImpl: called members only, written from the callers;
// the XAdES CompleteCertificateRefs element (CertRefs with the Cert elements).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CompleteCertificateRefs;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CompleteCertificateRefsImpl extends XadesPropertyContainer implements CompleteCertificateRefs {
  public CompleteCertificateRefsImpl(List certIDs, String id) {
    super(id, new XadesGroup("CertRefs", certIDs));
  }

  public CompleteCertificateRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "CompleteCertificateRefs";
  }

  public List getCertRefs() {
    XadesGroup g = (XadesGroup) child(XadesGroup.class);
    return g == null ? Collections.EMPTY_LIST : g.getChildren();
  }
}
