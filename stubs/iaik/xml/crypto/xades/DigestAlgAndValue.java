// Stand-in for IAIK's iaik.xml.crypto.xades.DigestAlgAndValue (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;

public interface DigestAlgAndValue extends XMLStructure {
  DigestMethod getDigestMethod();

  byte[] getDigestValue();
}
