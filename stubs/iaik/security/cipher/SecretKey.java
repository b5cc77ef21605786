// Stand-in for IAIK's iaik.security.cipher.SecretKey: called members only, written from the callers; a raw-format key like the JDK's SecretKeySpec.
package iaik.security.cipher;

public class SecretKey extends javax.crypto.spec.SecretKeySpec {
  public SecretKey(byte[] key, String algorithm) {
    super(key, algorithm);
  }
}
