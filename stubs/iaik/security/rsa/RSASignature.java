// Stand-in for IAIK's iaik.security.rsa.RSASignature: called members only, written from the callers (Md2RSASignature,
// Md5RSASignature): PKCS#1 v1.5 signature (RFC 8017 8.2) with the given digest and DigestInfo prefixes; the raw RSA
// operation is the JDK's (SunJCE, NoPadding).
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import javax.crypto.Cipher;

public class RSASignature extends SignatureSpi {
  private final MessageDigest hash;
  private final byte[][] prefixes;
  private RSA rsa;
  private int k;

  public RSASignature(AlgorithmID digestAlgorithm, MessageDigest hash, byte[][] digestInfoPrefixes) {
    this.hash = hash;
    this.prefixes = digestInfoPrefixes;
  }

  protected void engineInitSign(PrivateKey key) throws InvalidKeyException { init(Cipher.ENCRYPT_MODE, key); }

  protected void engineInitVerify(PublicKey key) throws InvalidKeyException { init(Cipher.DECRYPT_MODE, key); }

  private void init(int mode, java.security.Key key) throws InvalidKeyException {
    if (!(key instanceof RSAKey)) throw new InvalidKeyException("RSA key expected");
    k = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    rsa = RSA.getInstance();
    rsa.setPadding("NoPadding");
    try {
      rsa.init(mode, key, appRandom);
    } catch (Exception e) {
      throw new InvalidKeyException(e.toString());
    }
    hash.reset();
  }

  protected void engineUpdate(byte b) { hash.update(b); }

  protected void engineUpdate(byte[] b, int off, int len) { hash.update(b, off, len); }

  private byte[] digestInfo() {
    ByteArrayOutputStream t = new ByteArrayOutputStream();
    t.writeBytes(prefixes[0]);
    t.writeBytes(hash.digest());
    return t.toByteArray();
  }

  protected byte[] engineSign() throws SignatureException {
    byte[] t = digestInfo();
    if (k < t.length + 11) throw new SignatureException("Key too short");
    byte[] em = new byte[k];
    em[1] = 1;
    Arrays.fill(em, 2, k - t.length - 1, (byte) 0xff);
    System.arraycopy(t, 0, em, k - t.length, t.length);
    try {
      return rsa.doFinal(em, 0, k);
    } catch (Exception e) {
      throw new SignatureException(e.toString());
    }
  }

  protected boolean engineVerify(byte[] sig) throws SignatureException {
    byte[] h = hash.digest();
    if (sig.length != k) return false;
    byte[] em;
    try {
      em = rsa.doFinal(sig, 0, sig.length);
    } catch (Exception e) {
      throw new SignatureException(e.toString());
    }
    for (byte[] prefix : prefixes) {
      int tLen = prefix.length + h.length, ps = k - tLen - 3;
      if (ps < 8 || em.length != k || em[0] != 0 || em[1] != 1 || em[k - tLen - 1] != 0) continue;
      boolean ok = true;
      for (int i = 2; i < 2 + ps; i++) ok &= em[i] == (byte) 0xff;
      ok &= Arrays.equals(Arrays.copyOfRange(em, k - tLen, k - h.length), prefix);
      ok &= MessageDigest.isEqual(Arrays.copyOfRange(em, k - h.length, k), h);
      if (ok) return true;
    }
    return false;
  }

  @Deprecated
  protected void engineSetParameter(String param, Object value) {
    throw new java.security.InvalidParameterException("No parameters");
  }

  @Deprecated
  protected Object engineGetParameter(String param) {
    return null;
  }
}
