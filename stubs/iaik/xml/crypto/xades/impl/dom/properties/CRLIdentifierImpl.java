// Stand-in for IAIK's XAdES CRLIdentifier structure (iaik.xml.crypto.xades.impl.dom.properties): written from the callers
// (CRLRef.getCRLIdentifier); the XAdES CRLIdentifier element (URI attribute, Issuer, IssueTime, Number).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CRLIdentifierImpl extends XadesDOMStructure implements CRLRef.CRLIdentifier {
  private String uri_, issuer_;
  private Date issueTime_;
  private BigInteger number_;

  public CRLIdentifierImpl(String uri, String issuer, Date issueTime, BigInteger number) {
    uri_ = uri;
    issuer_ = issuer;
    issueTime_ = new Date(issueTime.getTime() / 1000 * 1000);
    number_ = number;
  }

  public CRLIdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "CRLIdentifier";
  }

  public String getIssuer() {
    return issuer_;
  }

  public Date getIssuerTime() {
    return issueTime_;
  }

  public BigInteger getNumber() {
    return number_;
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = super.marshalElement(context, parent, nextSibling);
    if (uri_ != null) e.setAttributeNS(null, "URI", uri_);
    XadesText.add(context, e, getNamespace(), "Issuer", issuer_);
    GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    c.setTime(issueTime_);
    try {
      XadesText.add(context, e, getNamespace(), "IssueTime", DatatypeFactory.newInstance().newXMLGregorianCalendar(c).toXMLFormat());
    } catch (javax.xml.datatype.DatatypeConfigurationException ex) {
      throw new MarshalException(ex);
    }
    if (number_ != null) XadesText.add(context, e, getNamespace(), "Number", number_.toString());
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    uri_ = node.hasAttributeNS(null, "URI") ? node.getAttributeNS(null, "URI") : null;
    issuer_ = XadesText.text(node, "Issuer");
    String n = XadesText.text(node, "Number");
    number_ = n == null ? null : new BigInteger(n);
    try {
      issueTime_ = DatatypeFactory.newInstance().newXMLGregorianCalendar(XadesText.text(node, "IssueTime")).toGregorianCalendar().getTime();
    } catch (Exception ex) {
      throw new MarshalException("Invalid IssueTime", ex);
    }
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
