// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.IssuerSerialImpl: called members only, written from
// the callers; the XAdES IssuerSerial element (ds:X509IssuerName, ds:X509SerialNumber).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.IssuerSerial;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IssuerSerialImpl extends XadesDOMStructure implements IssuerSerial {
  private String issuerName_;
  private BigInteger serialNumber_;

  public IssuerSerialImpl(String issuerName, BigInteger serialNumber) {
    issuerName_ = issuerName;
    serialNumber_ = serialNumber;
  }

  public IssuerSerialImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "IssuerSerial";
  }

  public String getIssuerName() {
    return issuerName_;
  }

  public BigInteger getSerialNumber() {
    return serialNumber_;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null) {
      XadesText.add(context, e, XMLSignature.XMLNS, "X509IssuerName", issuerName_);
      XadesText.add(context, e, XMLSignature.XMLNS, "X509SerialNumber", serialNumber_.toString());
    }
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    issuerName_ = XadesText.text(node, "X509IssuerName");
    String serial = XadesText.text(node, "X509SerialNumber");
    if (issuerName_ == null || serial == null) throw new MarshalException("Incomplete IssuerSerial");
    serialNumber_ = new BigInteger(serial);
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
