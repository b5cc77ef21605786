// Stand-in for the XML-encryption API's javax.xml.crypto.enc.ToBeEncryptedOctetStream (IAIK XSECT): called members
// only, written from the callers; binary data (read once, when encrypted).
package javax.xml.crypto.enc;

import java.io.IOException;
import java.io.InputStream;

public class ToBeEncryptedOctetStream extends ToBeEncrypted {
  private final InputStream in;

  public ToBeEncryptedOctetStream(InputStream in) {
    this.in = in;
  }

  protected byte[] getOctets() throws XMLEncryptionException {
    try {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new XMLEncryptionException(e);
    }
  }
}
