// Stand-in for IAIK's iaik.xml.crypto.xades.EncapsulatedOCSPValue (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface EncapsulatedOCSPValue extends XMLStructure {
  byte[] getOCSPResponse();
}
