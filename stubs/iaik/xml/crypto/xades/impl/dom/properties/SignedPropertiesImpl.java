// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignedPropertiesImpl: called members only, written
// from the callers; the XAdES SignedProperties element (the signed reference's target, by its Id).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SignedPropertiesImpl extends XadesPropertyContainer implements SignedProperties {
  public SignedPropertiesImpl(SignedSignatureProperties signatureProperties, SignedDataObjectProperties dataObjectProperties,
      String id) {
    super(id, signatureProperties, dataObjectProperties);
  }

  public SignedPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignedProperties";
  }

  public SignedSignatureProperties getSignedSignatureProperties() {
    return (SignedSignatureProperties) child(SignedSignatureProperties.class);
  }

  public SignedDataObjectProperties getSignedDataObjectProperties() {
    return (SignedDataObjectProperties) child(SignedDataObjectProperties.class);
  }
}
