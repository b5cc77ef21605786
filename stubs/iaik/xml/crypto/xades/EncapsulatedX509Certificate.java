// Stand-in for IAIK's iaik.xml.crypto.xades.EncapsulatedX509Certificate (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.security.cert.X509Certificate;
import javax.xml.crypto.XMLStructure;

public interface EncapsulatedX509Certificate extends XMLStructure {
  X509Certificate getX509Certificate();
}
