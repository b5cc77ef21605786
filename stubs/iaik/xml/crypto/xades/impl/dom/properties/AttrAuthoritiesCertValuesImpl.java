// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.AttrAuthoritiesCertValuesImpl: called members only, written from the callers;
// the XAdES AttrAuthoritiesCertValues element (EncapsulatedX509Certificate elements).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttrAuthoritiesCertValuesImpl extends CertificateValuesContent implements AttrAuthoritiesCertValues {
  /** certificates: X509Certificates or EncapsulatedX509Certificate structures. */
  public AttrAuthoritiesCertValuesImpl(List certificates, String id) {
    super(certificates, id);
  }

  public AttrAuthoritiesCertValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "AttrAuthoritiesCertValues";
  }
}
