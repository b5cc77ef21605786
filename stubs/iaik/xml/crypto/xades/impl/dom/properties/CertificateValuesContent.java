// Part of the stand-in for IAIK's XAdES DOM properties: the content that the CertificateValues and
// AttrAuthoritiesCertValues elements share (EncapsulatedX509Certificate elements).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedX509Certificate;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

abstract class CertificateValuesContent extends XadesPropertyContainer {
  /** certificates: X509Certificates or EncapsulatedX509Certificate structures. */
  CertificateValuesContent(List certificates, String id) {
    super(id);
    for (Object c : certificates)
      children_.add(c instanceof X509Certificate ? new EncapsulatedX509CertificateImpl((X509Certificate) c, null, null) : (XMLStructure) c);
  }

  CertificateValuesContent(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  /** The EncapsulatedX509Certificate structures. */
  public List getCertificates() {
    return children(EncapsulatedX509Certificate.class);
  }
}
