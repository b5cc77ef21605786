// Stand-in for IAIK's iaik.xml.crypto.xades.CertIDV2 (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

public interface CertIDV2 extends XMLStructure {
  DigestAlgAndValue getCertDigest();

  IssuerSerialV2 getIssuerSerialV2();

  boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException;
}
