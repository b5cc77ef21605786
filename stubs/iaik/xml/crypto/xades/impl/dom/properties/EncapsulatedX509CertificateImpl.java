// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl: called members only, written from the callers;
// the XAdES EncapsulatedX509Certificate element (Base64 of the DER encoding), read back with the JDK's CertificateFactory.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedX509Certificate;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class EncapsulatedX509CertificateImpl extends EncapsulatedDerValue implements EncapsulatedX509Certificate {
  /**
   * The encoding argument is dropped in this stub, so no Encoding attribute is written, although
   * the XAdES EncapsulatedPKIDataType allows one.
   */
  public EncapsulatedX509CertificateImpl(X509Certificate value, String id, String encoding) {
    super(encode(value), id);
  }

  public EncapsulatedX509CertificateImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  private static byte[] encode(X509Certificate value) {
    try {
      return value.getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public String getLocalName() {
    return "EncapsulatedX509Certificate";
  }

  public X509Certificate getX509Certificate() {
    try {
      return (X509Certificate) factory().generateCertificate(der());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
