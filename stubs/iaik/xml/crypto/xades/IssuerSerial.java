// Stand-in for IAIK's iaik.xml.crypto.xades.IssuerSerial (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import java.math.BigInteger;
import javax.xml.crypto.XMLStructure;

public interface IssuerSerial extends XMLStructure {
  String getIssuerName();

  BigInteger getSerialNumber();
}
