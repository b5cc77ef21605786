// Stand-in for the XML-encryption API's javax.xml.crypto.enc.XMLEncryptionException (IAIK XSECT): called members only,
// written from the callers (pl.pelritec.procertum.encryption): the checked error of encrypting and decrypting.
package javax.xml.crypto.enc;

public class XMLEncryptionException extends Exception {
  public XMLEncryptionException(String message) {
    super(message);
  }

  public XMLEncryptionException(Throwable cause) {
    super(cause);
  }
}
