// Stand-in for IAIK's iaik.xml.crypto.xades.SignatureProductionPlace (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignatureProductionPlace extends XMLStructure {
  String getCity();

  String getStateOrProvince();

  String getPostalCode();

  String getCountryName();
}
