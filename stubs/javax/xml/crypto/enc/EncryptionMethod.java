// Stand-in for the XML-encryption API's javax.xml.crypto.enc.EncryptionMethod (IAIK XSECT): called members only,
// written from the callers; the xenc:EncryptionMethod of an EncryptedData or EncryptedKey (its Algorithm URI).
package javax.xml.crypto.enc;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

public interface EncryptionMethod extends AlgorithmMethod, XMLStructure {
}
