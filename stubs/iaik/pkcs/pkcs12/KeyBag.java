// Stand-in for IAIK's iaik.pkcs.pkcs12.KeyBag: called members only, written from the callers.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/** A private key with its optional friendlyName and localKeyID. */
public class KeyBag {
  private final PrivateKey key;
  final String friendlyName;
  final byte[] localKeyID;

  public KeyBag(PrivateKey key) {
    this(key, null, null);
  }

  public KeyBag(PrivateKey key, String friendlyName, byte[] localKeyID) {
    this.key = key;
    this.friendlyName = friendlyName;
    this.localKeyID = localKeyID;
  }

  public PrivateKey getPrivateKey() {
    return key;
  }
}
