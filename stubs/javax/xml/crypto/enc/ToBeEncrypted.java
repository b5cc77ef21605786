// Stand-in for the XML-encryption API's javax.xml.crypto.enc.ToBeEncrypted (IAIK XSECT): called members only, written
// from the callers; the plain data of an EncryptedType: its octets, its xenc Type and where its EncryptedData goes.
package javax.xml.crypto.enc;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ToBeEncrypted {
  protected abstract byte[] getOctets() throws XMLEncryptionException;

  /** The xenc Type URI (Element, Content) or null for octets. */
  protected String getType() {
    return null;
  }

  /** A node of the document the EncryptedData replaces data in, or null. */
  protected Node getContextNode() {
    return null;
  }

  /** Puts the EncryptedData element in place of the plain data, if the data is in a document. */
  protected void replaceWith(Element encryptedData) {
  }
}
