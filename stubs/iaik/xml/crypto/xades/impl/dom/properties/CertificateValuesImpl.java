// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl: called members only, written from the callers;
// the XAdES CertificateValues element (EncapsulatedX509Certificate elements).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CertificateValuesImpl extends XadesPropertyContainer implements CertificateValues {
  /** certificates: X509Certificates or EncapsulatedX509Certificate structures. */
  public CertificateValuesImpl(List certificates, String id) {
    super(id);
    for (Object c : certificates)
      children_.add(c instanceof X509Certificate ? new EncapsulatedX509CertificateImpl((X509Certificate) c, null, null) : (XMLStructure) c);
  }

  public CertificateValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "CertificateValues";
  }

  /** The EncapsulatedX509Certificate structures. */
  public List getCertificates() {
    return children(EncapsulatedX509Certificate.class);
  }
}
