// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl: called members only, written from
// the callers; the XAdES SigningTime property (an xsd:dateTime), written and read back.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SigningTimeImpl extends XadesDOMStructure implements SigningTime {
  private Date date_;

  public SigningTimeImpl(Date date) {
    if (date == null) throw new NullPointerException("Argument 'date' must not be null.");
    date_ = new Date(date.getTime() / 1000 * 1000);
  }

  public SigningTimeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "SigningTime";
  }

  public Date getDate() {
    return date_;
  }

  private static DatatypeFactory types() throws MarshalException {
    try {
      return DatatypeFactory.newInstance();
    } catch (DatatypeConfigurationException e) {
      throw new MarshalException(e);
    }
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = super.marshalElement(context, parent, nextSibling);
    GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    c.setTime(date_);
    DOMUtils.addTextToElement(e, types().newXMLGregorianCalendar(c).toXMLFormat());
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    try {
      date_ = types().newXMLGregorianCalendar(DOMUtils.getAllTextFromChildren(node).trim()).toGregorianCalendar().getTime();
    } catch (IllegalArgumentException e) {
      throw new MarshalException("Invalid SigningTime", e);
    }
  }
}
