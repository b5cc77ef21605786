// Stand-in for IAIK's iaik.xml.crypto.xades.QualifyingProperties (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface QualifyingProperties extends XMLStructure {
  SignedProperties getSignedProperties();

  UnsignedProperties getUnsignedProperties();

  String getTarget();

  String getId();
}
