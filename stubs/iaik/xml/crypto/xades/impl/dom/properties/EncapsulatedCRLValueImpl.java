// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl: called members only, written from the callers;
// the XAdES EncapsulatedCRLValue element (Base64 of the DER encoding), read back with the JDK's CertificateFactory.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedCRLValue;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EncapsulatedCRLValueImpl extends XadesPropertyContainer implements EncapsulatedCRLValue {
  private byte[] der_;

  public EncapsulatedCRLValueImpl(X509CRL value, String id, String encoding) {
    super(id);
    try {
      der_ = value.getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public EncapsulatedCRLValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "EncapsulatedCRLValue";
  }

  public X509CRL getCRL() {
    try {
      return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der_));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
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
