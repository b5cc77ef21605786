// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationValuesImpl: called members only, written from the callers;
// the XAdES AttributeRevocationValues element (CRLValues, OCSPValues, OtherValues).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttributeRevocationValuesImpl extends RevocationValuesContent implements AttributeRevocationValues {
  /** crls: X509CRLs or EncapsulatedCRLValues; ocsps: DER OCSPResponses or EncapsulatedOCSPValues. */
  public AttributeRevocationValuesImpl(List crls, List ocsps, List others, String id) {
    super(crls, ocsps, others, id);
  }

  public AttributeRevocationValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "AttributeRevocationValues";
  }
}
