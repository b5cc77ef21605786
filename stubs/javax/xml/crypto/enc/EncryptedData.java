// Stand-in for the XML-encryption API's javax.xml.crypto.enc.EncryptedData (IAIK XSECT): called members only, written
// from the callers; the xenc:EncryptedData element.
package javax.xml.crypto.enc;

import java.io.InputStream;

import javax.xml.crypto.enc.dom.DOMDecryptContext;

public interface EncryptedData extends EncryptedType {
  /** The cipher text (IV first) after encrypt, e.g. to store where a CipherReference points. */
  InputStream getCipherText();

  /** Decrypts and puts the plain XML (or text) in place of the EncryptedData element. */
  void decryptAndReplace(DOMDecryptContext context) throws XMLEncryptionException;
}
