// Stand-in for IAIK's iaik.xml.crypto.xades.CertIDListV2Type (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.util.List;
import javax.xml.crypto.XMLStructure;

public interface CertIDListV2Type extends XMLStructure {
  List getCertIDs();
}
