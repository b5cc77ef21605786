// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl: called members only, written from the callers;
// the XAdES EncapsulatedCRLValue element (Base64 of the DER encoding), read back with the JDK's CertificateFactory.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedCRLValue;

import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class EncapsulatedCRLValueImpl extends EncapsulatedDerValue implements EncapsulatedCRLValue {
  public EncapsulatedCRLValueImpl(X509CRL value, String id, String encoding) {
    super(encode(value), id);
  }

  public EncapsulatedCRLValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  private static byte[] encode(X509CRL value) {
    try {
      return value.getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public String getLocalName() {
    return "EncapsulatedCRLValue";
  }

  public X509CRL getCRL() {
    try {
      return (X509CRL) factory().generateCRL(der());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
