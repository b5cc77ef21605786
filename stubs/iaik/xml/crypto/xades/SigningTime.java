// Stand-in for IAIK's iaik.xml.crypto.xades.SigningTime (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.util.Date;
import javax.xml.crypto.XMLStructure;

public interface SigningTime extends XMLStructure {
  Date getDate();
}
