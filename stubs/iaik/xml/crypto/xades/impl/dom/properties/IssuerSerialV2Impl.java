// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.IssuerSerialV2Impl: called members only, written from
// the callers; the XAdES IssuerSerialV2 element: Base64 of the DER IssuerSerial (RFC 5035) of a certificate, made by
// Bouncy Castle.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.IssuerSerialV2;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IssuerSerialV2Impl extends XadesDOMStructure implements IssuerSerialV2 {
  private byte[] value_;

  public IssuerSerialV2Impl(X509Certificate certificate) {
    try {
      X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
      value_ = new IssuerSerial(new GeneralNames(new GeneralName(issuer)), certificate.getSerialNumber()).getEncoded("DER");
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public IssuerSerialV2Impl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "IssuerSerialV2";
  }

  public byte[] getIssuerSerialV2() {
    return value_.clone();
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) addBytesToElement(e, value_, context);
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    value_ = getBytesFromElement(node);
  }
}
