// Stand-in for the XML-encryption API's javax.xml.crypto.enc.EncryptedType (IAIK XSECT): called members only, written
// from the callers; what EncryptedData and EncryptedKey share. Implemented by EncryptedTypeImpl (Santuario + JDK).
package javax.xml.crypto.enc;

import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.dom.DOMEncryptContext;

public interface EncryptedType extends XMLStructure {
  String getId();

  EncryptionMethod getEncryptionMethod();

  KeyInfo getKeyInfo();

  CipherData getCipherData();

  /** Encrypts with the key the context's KeySelector gives and writes the element (into the context's parent, or in place of the data). */
  void encrypt(DOMEncryptContext context) throws XMLEncryptionException, MarshalException;

  /** Decrypts with the key the context's KeySelector gives; the plain octets. */
  InputStream decrypt(XMLCryptoContext context) throws XMLEncryptionException;
}
