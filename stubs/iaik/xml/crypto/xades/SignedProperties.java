// Stand-in for IAIK's iaik.xml.crypto.xades.SignedProperties (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignedProperties extends XMLStructure {
  SignedSignatureProperties getSignedSignatureProperties();

  SignedDataObjectProperties getSignedDataObjectProperties();

  String getId();
}
