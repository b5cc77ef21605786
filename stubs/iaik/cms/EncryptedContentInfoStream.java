// Stand-in for IAIK's iaik.cms.EncryptedContentInfoStream: called members only, written from the callers.
// EncryptedContentInfo ::= SEQUENCE { contentType, contentEncryptionAlgorithm, encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL };
// the content passes through a JCA CipherInputStream (encrypting when built for sending, decrypting after setupCipher).
package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptedContentInfoStream {
  private final ObjectID contentType;
  private final AlgorithmID algorithm;
  private Cipher encrypter;
  private InputStream encrypted;
  private InputStream in;
  private SecretKey key;

  /** For sending: takes or generates the content-encryption key and the IV; the plaintext is given by setInputStream. */
  EncryptedContentInfoStream(ObjectID contentType, AlgorithmID algorithm, SecretKey cek, int keyLength) throws GeneralSecurityException {
    this.contentType = contentType;
    this.algorithm = (AlgorithmID) algorithm.clone();
    key = cek;
    if (key == null) {
      KeyGenerator kg = KeyGenerator.getInstance(this.algorithm.getRawImplementationName());
      if (keyLength > 0) kg.init(keyLength);
      key = kg.generateKey();
    }
    encrypter = Cipher.getInstance(this.algorithm.getImplementationName());
    encrypter.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
    if (encrypter.getParameters() != null) this.algorithm.setAlgorithmParameters(encrypter.getParameters());
  }

  /** As read: the encrypted content (null when it is carried outside). */
  EncryptedContentInfoStream(ObjectID contentType, AlgorithmID algorithm, byte[] encryptedContent) {
    this.contentType = contentType;
    this.algorithm = algorithm;
    if (encryptedContent != null) encrypted = in = new ByteArrayInputStream(encryptedContent);
  }

  SecretKey getKey() {
    return key;
  }

  ObjectID getContentType() {
    return contentType;
  }

  /** Decrypts the read (or later given) encrypted content with the content-encryption key. */
  void setupCipher(SecretKey cek, SecurityProvider provider) throws GeneralSecurityException {
    key = cek;
    if (encrypted != null) in = provider.getInputStreamCipherEngine(algorithm, Cipher.DECRYPT_MODE, cek, provider.getAlgorithmParameters(algorithm)).cipher(encrypted, 2048);
  }

  byte[] readAll() throws IOException {
    if (in == null) return null;
    byte[] b = in.readAllBytes();
    in = new ByteArrayInputStream(b);
    return b;
  }

  public AlgorithmID getContentEncryptionAlgorithm() {
    return algorithm;
  }

  public boolean hasContent() {
    return in != null;
  }

  public InputStream getInputStream() {
    return in;
  }

  /** Sending: the plaintext (encrypted as it is read); receiving: the encrypted content; null leaves the content out. */
  public void setInputStream(InputStream stream) {
    if (encrypter != null) {
      in = stream == null ? null : new CipherInputStream(stream, encrypter);
    } else {
      encrypted = in = stream;
    }
  }
}
