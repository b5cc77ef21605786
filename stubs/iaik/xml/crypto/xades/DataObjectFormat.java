// Stand-in for IAIK's iaik.xml.crypto.xades.DataObjectFormat (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface DataObjectFormat extends XMLStructure {
  String getDescription();

  String getEncoding();

  String getMIMEType();

  ObjectIdentifier getObjectIdentifier();

  /** The ObjectReference attribute: getURI() is "#" + the Id of the ds:Reference this format describes. */
  javax.xml.crypto.URIReference getObjectReference();
}
