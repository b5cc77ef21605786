// Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignedSignaturePropertiesImpl: written from the
// callers of the XAdES API; the SignedSignatureProperties element and its properties in schema order.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class SignedSignaturePropertiesImpl extends XadesPropertyContainer implements SignedSignatureProperties {
  public SignedSignaturePropertiesImpl(SigningTime signingTime, SigningCertificate signingCertificate,
      SignaturePolicyIdentifier policy, SignatureProductionPlace place, SignerRole role, String id) {
    super(id, signingTime, signingCertificate, policy, place, role);
  }

  public SignedSignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignedSignatureProperties";
  }

  public SigningTime getSigningTime() {
    return (SigningTime) child(SigningTime.class);
  }

  public SigningCertificate getSigningCertificate() {
    return (SigningCertificate) child(SigningCertificate.class);
  }

  public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
    return (SignaturePolicyIdentifier) child(SignaturePolicyIdentifier.class);
  }

  public SignatureProductionPlace getSignatureProductionPlace() {
    return (SignatureProductionPlace) child(SignatureProductionPlace.class);
  }

  public SignerRole getSignerRole() {
    return (SignerRole) child(SignerRole.class);
  }
}
