// Stand-in for IAIK's XAdES CertifiedRole structure (iaik.xml.crypto.xades.impl.dom.properties): written from the callers
// (QualifyingPropertiesFactory.newCertifiedRole); the XAdES CertifiedRole element: an attribute certificate, Base64 of
// its DER encoding, with Id and Encoding attributes (EncapsulatedPKIDataType).
package iaik.xml.crypto.xades.impl.dom.properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CertifiedRoleImpl extends EncapsulatedDerValue {
  private String encoding_;

  public CertifiedRoleImpl(byte[] attributeCertificate, String id, String encoding) {
    super(attributeCertificate, id);
    encoding_ = encoding;
  }

  public CertifiedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "CertifiedRole";
  }

  public byte[] getEncoded() {
    return der().readAllBytes();
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (encoding_ != null) element.setAttributeNS(null, "Encoding", encoding_);
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    encoding_ = node.hasAttributeNS(null, "Encoding") ? node.getAttributeNS(null, "Encoding") : null;
  }
}
