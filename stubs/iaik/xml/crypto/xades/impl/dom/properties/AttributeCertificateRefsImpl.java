// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.AttributeCertificateRefsImpl: called members only, written from the callers;
// the XAdES AttributeCertificateRefs element (CertRefs with the Cert elements).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeCertificateRefs;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttributeCertificateRefsImpl extends XadesPropertyContainer implements AttributeCertificateRefs {
  public AttributeCertificateRefsImpl(List certIDs, String id) {
    super(id, new XadesGroup("CertRefs", certIDs));
  }

  public AttributeCertificateRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "AttributeCertificateRefs";
  }

  public List getCertRefs() {
    XadesGroup g = (XadesGroup) child(XadesGroup.class);
    return g == null ? Collections.EMPTY_LIST : g.getChildren();
  }
}
