// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignatureProductionPlaceImpl: written from the callers of the XAdES API;
// the XAdES SignatureProductionPlace (City, StateOrProvince, PostalCode, CountryName).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignatureProductionPlaceImpl extends XadesDOMStructure implements SignatureProductionPlace {
  private static final String[] NAMES = {"City", "StateOrProvince", "PostalCode", "CountryName"};
  private String[] values_;

  public SignatureProductionPlaceImpl(String city, String stateOrProvince, String postalCode, String countryName) {
    values_ = new String[] {city, stateOrProvince, postalCode, countryName};
  }

  public SignatureProductionPlaceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "SignatureProductionPlace";
  }

  public String getCity() {
    return values_[0];
  }

  public String getStateOrProvince() {
    return values_[1];
  }

  public String getPostalCode() {
    return values_[2];
  }

  public String getCountryName() {
    return values_[3];
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element e = (Element) super.marshal(context, parent, nextSibling);
    if (e.getFirstChild() == null)
      for (int i = 0; i < NAMES.length; i++) if (values_[i] != null) XadesText.add(context, e, getNamespace(), NAMES[i], values_[i]);
    return e;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
    super.unmarshalElement(context, node);
    values_ = new String[NAMES.length];
    for (int i = 0; i < NAMES.length; i++) values_[i] = XadesText.text(node, NAMES[i]);
  }

  protected void unmarshalStructures(org.w3c.dom.NodeList childNodes, DOMCryptoContext context) {
  }
}
