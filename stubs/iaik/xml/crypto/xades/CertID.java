// Stand-in for IAIK's iaik.xml.crypto.xades.CertID (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

public interface CertID extends XMLStructure {
  DigestAlgAndValue getCertDigest();

  IssuerSerial getIssuerSerial();

  boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException;
}
