// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl: called members only, written from the callers;
// the XAdES RevocationValues element (CRLValues, OCSPValues, OtherValues).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.RevocationValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class RevocationValuesImpl extends RevocationValuesContent implements RevocationValues {
  /** crls: X509CRLs or EncapsulatedCRLValues; ocsps: DER OCSPResponses or EncapsulatedOCSPValues. */
  public RevocationValuesImpl(List crls, List ocsps, List others, String id) {
    super(crls, ocsps, others, id);
  }

  public RevocationValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "RevocationValues";
  }
}
