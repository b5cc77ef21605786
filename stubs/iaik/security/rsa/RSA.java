// Stand-in for IAIK's iaik.security.rsa.RSA (raw RSA cipher engine): called members only, written from the caller
// (RSAISO9796P2Signature); hands on to the JDK's SunJCE RSA cipher. Keys are taken as plain RSA keys (modulus and exponent).
package iaik.security.rsa;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

public class RSA {
  private String mode = "ECB";
  private String padding = "PKCS1Padding";
  private SecureRandom random;
  private Cipher cipher;

  public static RSA getInstance() {
    return new RSA();
  }

  public void setMode(String mode) { this.mode = mode; }

  public void setPadding(String padding) { this.padding = padding; }

  public void setSecureRandom(SecureRandom random) { this.random = random; }

  public void init(int opmode, Key key, SecureRandom random) throws GeneralSecurityException {
    if (random != null) this.random = random;
    cipher = Cipher.getInstance("RSA/" + mode + "/" + padding, "SunJCE");
    Key plain = plainKey(key);
    if (this.random != null) cipher.init(opmode, plain, this.random); else cipher.init(opmode, plain);
  }

  public byte[] doFinal(byte[] data, int off, int len) throws GeneralSecurityException {
    return cipher.doFinal(data, off, len);
  }

  /** The key as a plain "RSA" key, so that keys of other RSA types (RSASSA-PSS, tokens' wrappers) serve too. */
  static Key plainKey(Key key) throws GeneralSecurityException {
    KeyFactory kf = KeyFactory.getInstance("RSA", "SunRsaSign");
    if (key instanceof RSAPublicKey) {
      RSAPublicKey k = (RSAPublicKey) key;
      return kf.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
    }
    if (key instanceof RSAPrivateCrtKey) {
      RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
      return kf.generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
          k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()));
    }
    if (key instanceof RSAPrivateKey) {
      RSAPrivateKey k = (RSAPrivateKey) key;
      return kf.generatePrivate(new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent()));
    }
    throw new java.security.InvalidKeyException("Not an RSA key: " + (key == null ? null : key.getAlgorithm()));
  }
}
