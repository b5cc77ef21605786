// Stand-in for IAIK's iaik.xml.crypto.xades.OCSPIdentifier (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.util.Date;
import javax.xml.crypto.XMLStructure;

public interface OCSPIdentifier extends XMLStructure {
  Date getProducedAt();

  ResponderID getResponderId();

  /** The ResponderID: a name or a key hash. */
  interface ResponderID {
    String byName();

    byte[] byKey();
  }
}
