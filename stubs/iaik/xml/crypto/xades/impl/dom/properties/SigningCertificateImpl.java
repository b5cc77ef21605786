// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateImpl: written from the callers of the XAdES API;
// the XAdES SigningCertificate (Cert elements) on the first commit's CertIDListImpl.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigningCertificate;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SigningCertificateImpl extends CertIDListImpl implements SigningCertificate {
  public SigningCertificateImpl(List certIDs) {
    super(certIDs);
  }

  public SigningCertificateImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SigningCertificate";
  }
}
