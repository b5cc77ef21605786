// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl: called members only, written from the callers;
// the XAdES CertificateValues element (EncapsulatedX509Certificate elements).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertificateValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CertificateValuesImpl extends CertificateValuesContent implements CertificateValues {
  /** certificates: X509Certificates or EncapsulatedX509Certificate structures. */
  public CertificateValuesImpl(List certificates, String id) {
    super(certificates, id);
  }

  public CertificateValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "CertificateValues";
  }
}
