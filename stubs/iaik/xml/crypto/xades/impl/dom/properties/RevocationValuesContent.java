// Part of the stand-in for IAIK's XAdES DOM properties: the content that the RevocationValues and
// AttributeRevocationValues elements share (CRLValues, OCSPValues, OtherValues).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

abstract class RevocationValuesContent extends XadesPropertyContainer {
  /** crls: X509CRLs or EncapsulatedCRLValues; ocsps: DER OCSPResponses or EncapsulatedOCSPValues. */
  RevocationValuesContent(List crls, List ocsps, List others, String id) {
    super(id);
    if (crls != null && !crls.isEmpty()) {
      List l = new ArrayList();
      for (Object c : crls) l.add(c instanceof X509CRL ? new EncapsulatedCRLValueImpl((X509CRL) c, null, null) : c);
      children_.add(new XadesGroup("CRLValues", l));
    }
    if (ocsps != null && !ocsps.isEmpty()) {
      List l = new ArrayList();
      for (Object o : ocsps) l.add(o instanceof byte[] ? new EncapsulatedOCSPValueImpl((byte[]) o, null, null) : o);
      children_.add(new OCSPValuesImpl(l));
    }
    if (others != null && !others.isEmpty()) children_.add(new OtherValuesImpl(others));
  }

  RevocationValuesContent(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public List getCRLValues() {
    XadesGroup g = (XadesGroup) child(XadesGroup.class);
    return g == null ? Collections.EMPTY_LIST : g.getChildren();
  }

  public List getOCSPValues() {
    OCSPValuesImpl v = (OCSPValuesImpl) child(OCSPValuesImpl.class);
    return v == null ? Collections.EMPTY_LIST : v.getOCSPValues();
  }

  public List getOtherValues() {
    OtherValuesImpl v = (OtherValuesImpl) child(OtherValuesImpl.class);
    return v == null ? Collections.EMPTY_LIST : v.getOtherValues();
  }
}
