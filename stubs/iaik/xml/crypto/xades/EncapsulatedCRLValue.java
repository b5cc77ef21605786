// Stand-in for IAIK's iaik.xml.crypto.xades.EncapsulatedCRLValue (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.security.cert.X509CRL;
import javax.xml.crypto.XMLStructure;

public interface EncapsulatedCRLValue extends XMLStructure {
  X509CRL getCRL();
}
