// Stand-in for IAIK's iaik.xml.crypto.xades.CRLRef (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.math.BigInteger;
import java.util.Date;
import javax.xml.crypto.XMLStructure;

public interface CRLRef extends XMLStructure {
  DigestAlgAndValue getDigestAlgAndValue();

  CRLIdentifier getCRLIdentifier();

  /** The CRLIdentifier element. */
  interface CRLIdentifier extends XMLStructure {
    String getIssuer();

    Date getIssuerTime();

    BigInteger getNumber();
  }
}
