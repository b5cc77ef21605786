// Stand-in for IAIK's iaik.xml.crypto.xades.DataObjectFormat (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;

public interface DataObjectFormat extends XMLStructure {
  String getDescription();

  String getEncoding();

  String getMIMEType();

  ObjectIdentifier getObjectIdentifier();

  Reference getObjectReference();
}
