// Stand-in for IAIK's iaik.xml.crypto.xades.OCSPRef (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface OCSPRef extends XMLStructure {
  DigestAlgAndValue getDigestAlgAndValue();

  OCSPIdentifier getOCSPIdentifier();
}
