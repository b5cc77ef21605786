// Stand-in for IAIK's iaik.xml.crypto.xades.SignedSignatureProperties (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignedSignatureProperties extends XMLStructure {
  SigningTime getSigningTime();

  SigningCertificate getSigningCertificate();

  SignaturePolicyIdentifier getSignaturePolicyIdentifier();

  SignatureProductionPlace getSignatureProductionPlace();

  SignerRole getSignerRole();

  String getId();
}
