// Stand-in for the XML-encryption API's javax.xml.crypto.enc.ToBeEncryptedKey (IAIK XSECT): called members only,
// written from the callers; a data key to be wrapped into an EncryptedKey.
package javax.xml.crypto.enc;

import java.security.Key;

public class ToBeEncryptedKey extends ToBeEncrypted {
  private final Key key;

  public ToBeEncryptedKey(Key key) {
    if (key == null || key.getEncoded() == null) throw new IllegalArgumentException("The key must have an encoding");
    this.key = key;
  }

  Key getKey() {
    return key;
  }

  protected byte[] getOctets() {
    return key.getEncoded();
  }
}
