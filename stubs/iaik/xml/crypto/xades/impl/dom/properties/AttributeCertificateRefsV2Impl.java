// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.AttributeCertificateRefsV2Impl: called members only, written from the callers;
// the XAdES AttributeCertificateRefsV2 element (CertRefs with the Cert elements).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeCertificateRefsV2;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttributeCertificateRefsV2Impl extends XadesPropertyContainer implements AttributeCertificateRefsV2 {
  public AttributeCertificateRefsV2Impl(List certIDs, String id) {
    super(id, new XadesGroup("CertRefs", certIDs));
  }

  public AttributeCertificateRefsV2Impl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "AttributeCertificateRefsV2";
  }

  public List getCertRefs() {
    XadesGroup g = (XadesGroup) child(XadesGroup.class);
    return g == null ? Collections.EMPTY_LIST : g.getChildren();
  }
}
