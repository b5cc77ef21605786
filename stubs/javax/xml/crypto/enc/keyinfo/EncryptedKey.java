// Stand-in for the XML-encryption API's javax.xml.crypto.enc.keyinfo.EncryptedKey (IAIK XSECT): called members only,
// written from the callers; the xenc:EncryptedKey element, a KeyInfo entry carrying a wrapped data key.
package javax.xml.crypto.enc.keyinfo;

import javax.xml.crypto.enc.EncryptedType;

public interface EncryptedKey extends EncryptedType {
}
