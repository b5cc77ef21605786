// Stand-in for IAIK's iaik.xml.crypto.xades.UnsignedProperties (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface UnsignedProperties extends XMLStructure {
  UnsignedSignatureProperties getUnsignedSignatureProperties();

  UnsignedDataObjectProperties getUnsignedDataObjectProperties();

  String getId();
}
