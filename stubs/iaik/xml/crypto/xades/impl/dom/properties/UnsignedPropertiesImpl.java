// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl: called members only, written
// from the callers; the XAdES UnsignedProperties element.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class UnsignedPropertiesImpl extends XadesPropertyContainer implements UnsignedProperties {
  public UnsignedPropertiesImpl(UnsignedSignatureProperties signatureProperties,
      UnsignedDataObjectProperties dataObjectProperties, String id) {
    super(id, signatureProperties, dataObjectProperties);
  }

  public UnsignedPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "UnsignedProperties";
  }

  public UnsignedSignatureProperties getUnsignedSignatureProperties() {
    return (UnsignedSignatureProperties) child(UnsignedSignatureProperties.class);
  }

  /** Adds the (first) UnsignedSignatureProperties to UnsignedProperties written without one. */
  public void appendUnsignedSignatureProperties(UnsignedSignaturePropertiesImpl properties, DOMCryptoContext context)
      throws MarshalException {
    putChildStructure(properties);
    if (state_ >= STATE_MARSHALED) properties.marshal(context, getNode(), getNode().getFirstChild());
  }

  public UnsignedDataObjectProperties getUnsignedDataObjectProperties() {
    return (UnsignedDataObjectProperties) child(UnsignedDataObjectProperties.class);
  }
}
