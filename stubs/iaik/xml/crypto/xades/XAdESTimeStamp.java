// Stand-in for IAIK's iaik.xml.crypto.xades.XAdESTimeStamp (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

public interface XAdESTimeStamp extends XMLStructure {
  String getId();

  TimeStampToken getTimeStampToken();

  boolean validate(javax.xml.crypto.dsig.XMLValidateContext context) throws javax.xml.crypto.dsig.XMLSignatureException;
}
