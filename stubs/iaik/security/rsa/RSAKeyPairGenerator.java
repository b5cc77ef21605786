// Stand-in for IAIK's RSA key pair generator behind the first commit's PssKeyPairGenerator and OaepKeyPairGenerator
// interfaces (the provider's KeyPairGenerator.RSASSA-PSS and .RSAES-OAEP): hands on to the JDK's RSASSA-PSS and RSA generators.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public class RSAKeyPairGenerator extends KeyPairGenerator implements PssKeyPairGenerator, OaepKeyPairGenerator {
  private int keysize = 2048;
  private BigInteger publicExponent = RSAKeyGenParameterSpec.F4;
  private AlgorithmParameterSpec params;
  private SecureRandom random;

  public RSAKeyPairGenerator(String algorithm) {
    super(algorithm);
  }

  public void initialize(int keysize, SecureRandom random) {
    initialize(keysize, publicExponent, null, random);
  }

  public void initialize(int keysize, AlgorithmParameterSpec algParams) {
    initialize(keysize, publicExponent, algParams, null);
  }

  public void initialize(int keysize, AlgorithmParameterSpec algParams, SecureRandom random) {
    initialize(keysize, publicExponent, algParams, random);
  }

  public void initialize(int keysize, BigInteger publicExponent, AlgorithmParameterSpec algParams, SecureRandom random) {
    this.keysize = keysize;
    this.publicExponent = publicExponent;
    this.params = algParams;
    this.random = random;
  }

  public void initialize(AlgorithmParameterSpec algParams) throws InvalidAlgorithmParameterException {
    initialize(algParams, null);
  }

  public void initialize(AlgorithmParameterSpec algParams, SecureRandom random) throws InvalidAlgorithmParameterException {
    if (algParams instanceof RSAKeyGenParameterSpec) {
      RSAKeyGenParameterSpec s = (RSAKeyGenParameterSpec) algParams;
      initialize(s.getKeysize(), s.getPublicExponent(), s.getKeyParams(), random);
    } else {
      initialize(keysize, publicExponent, algParams, random);
    }
  }

  public KeyPair generateKeyPair() {
    boolean pss = getAlgorithm().equals("RSASSA-PSS");
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance(pss ? "RSASSA-PSS" : "RSA", "SunRsaSign");
      AlgorithmParameterSpec keyParams = pss && params instanceof PSSParameterSpec ? params : null;
      RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(keysize, publicExponent, keyParams);
      if (random != null) g.initialize(spec, random); else g.initialize(spec);
      return g.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException("RSA key generation failed: " + e, e);
    }
  }
}
