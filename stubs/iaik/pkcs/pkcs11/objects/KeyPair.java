// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.KeyPair: called members only; the keys C_GenerateKeyPair made.
package iaik.pkcs.pkcs11.objects;

public class KeyPair {
  private final PublicKey publicKey;
  private final PrivateKey privateKey;

  public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }
}
