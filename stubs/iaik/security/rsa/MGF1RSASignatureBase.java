// Stand-in for IAIK's iaik.security.rsa.MGF1RSASignatureBase: called members only, written from the callers (the
// *withRSAandMGF1Signature classes, which set the fields below): RSASSA-PSS (RFC 8017 8.1, EMSA-PSS 9.1) with the subclass's
// digest and MGF1, salt as long as the hash unless a PSSParameterSpec says otherwise; raw RSA is the JDK's (SunJCE, NoPadding).
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;

public abstract class MGF1RSASignatureBase extends SignatureSpi {
  protected MessageDigest hash;
  protected AlgorithmID hashAlgorithmId;
  protected AlgorithmID mgf1AlgorithmId;
  protected MGF1 mgf1;
  protected int hashLength;
  private int saltLength = -1;
  private RSA rsa;
  private int modBits;

  protected MGF1RSASignatureBase(String algorithm) {
  }

  protected void engineInitSign(PrivateKey key) throws InvalidKeyException { init(Cipher.ENCRYPT_MODE, key); }

  protected void engineInitVerify(PublicKey key) throws InvalidKeyException { init(Cipher.DECRYPT_MODE, key); }

  private void init(int mode, java.security.Key key) throws InvalidKeyException {
    if (!(key instanceof RSAKey)) throw new InvalidKeyException("RSA key expected");
    modBits = ((RSAKey) key).getModulus().bitLength();
    rsa = RSA.getInstance();
    rsa.setPadding("NoPadding");
    try {
      rsa.init(mode, key, null);
    } catch (Exception e) {
      throw new InvalidKeyException(e.toString());
    }
    hash.reset();
  }

  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof PSSParameterSpec)) throw new InvalidAlgorithmParameterException("PSSParameterSpec expected");
    saltLength = ((PSSParameterSpec) params).getSaltLength();
  }

  protected void engineUpdate(byte b) { hash.update(b); }

  protected void engineUpdate(byte[] b, int off, int len) { hash.update(b, off, len); }

  private int sLen() { return saltLength < 0 ? hashLength : saltLength; }

  private byte[] hPrime(byte[] mHash, byte[] salt) {
    hash.update(new byte[8]);
    hash.update(mHash);
    hash.update(salt);
    return hash.digest();
  }

  protected byte[] engineSign() throws SignatureException {
    byte[] mHash = hash.digest();
    int emBits = modBits - 1, emLen = (emBits + 7) / 8, sLen = sLen();
    if (emLen < hashLength + sLen + 2) throw new SignatureException("Key too short");
    byte[] salt = new byte[sLen];
    (appRandom != null ? appRandom : new SecureRandom()).nextBytes(salt);
    byte[] h = hPrime(mHash, salt);
    byte[] db = new byte[emLen - hashLength - 1];
    db[db.length - sLen - 1] = 1;
    System.arraycopy(salt, 0, db, db.length - sLen, sLen);
    byte[] mask = mgf1.mask(h, db.length);
    for (int i = 0; i < db.length; i++) db[i] ^= mask[i];
    db[0] &= (byte) (0xff >>> (8 * emLen - emBits));
    byte[] em = new byte[(modBits + 7) / 8];
    int o = em.length - emLen;
    System.arraycopy(db, 0, em, o, db.length);
    System.arraycopy(h, 0, em, o + db.length, hashLength);
    em[em.length - 1] = (byte) 0xbc;
    try {
      return rsa.doFinal(em, 0, em.length);
    } catch (Exception e) {
      throw new SignatureException(e.toString());
    }
  }

  protected boolean engineVerify(byte[] sig) throws SignatureException {
    byte[] mHash = hash.digest();
    int emBits = modBits - 1, emLen = (emBits + 7) / 8, sLen = sLen(), k = (modBits + 7) / 8;
    if (sig.length != k) return false;
    byte[] m;
    try {
      m = rsa.doFinal(sig, 0, sig.length);
    } catch (Exception e) {
      throw new SignatureException(e.toString());
    }
    for (int i = 0; i < m.length - emLen; i++) if (m[i] != 0) return false;
    byte[] em = Arrays.copyOfRange(m, m.length - emLen, m.length);
    if (emLen < hashLength + sLen + 2 || em[emLen - 1] != (byte) 0xbc) return false;
    byte[] db = Arrays.copyOf(em, emLen - hashLength - 1);
    byte[] h = Arrays.copyOfRange(em, db.length, emLen - 1);
    int top = 0xff >>> (8 * emLen - emBits);
    if ((db[0] & ~top) != 0) return false;
    byte[] mask = mgf1.mask(h, db.length);
    for (int i = 0; i < db.length; i++) db[i] ^= mask[i];
    db[0] &= (byte) top;
    int ps = db.length - sLen - 1;
    for (int i = 0; i < ps; i++) if (db[i] != 0) return false;
    if (db[ps] != 1) return false;
    return MessageDigest.isEqual(h, hPrime(mHash, Arrays.copyOfRange(db, db.length - sLen, db.length)));
  }

  @Deprecated
  protected void engineSetParameter(String param, Object value) {
    throw new java.security.InvalidParameterException("Use a PSSParameterSpec");
  }

  @Deprecated
  protected Object engineGetParameter(String param) {
    return null;
  }
}
