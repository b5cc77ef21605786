// Part of the stand-in for IAIK's XAdES DOM properties: what the EncapsulatedX509Certificate and
// EncapsulatedCRLValue elements share, the Base64 of a DER encoding as the element's text.
package iaik.xml.crypto.xades.impl.dom.properties;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class EncapsulatedDerValue extends XadesPropertyContainer {
  private byte[] der_;

  EncapsulatedDerValue(byte[] der, String id) {
    super(id);
    der_ = der;
  }

  EncapsulatedDerValue(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  /** The DER encoding, read as a certificate or CRL by the JDK's X.509 factory. */
  ByteArrayInputStream der() {
    return new ByteArrayInputStream(der_);
  }

  static CertificateFactory factory() throws GeneralSecurityException {
    return CertificateFactory.getInstance("X.509");
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) addBytesToElement(e, der_, context);
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    der_ = getBytesFromElement(node);
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
