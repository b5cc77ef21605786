// Stand-in for IAIK's iaik.security.dh.DHKeyPairGenerator: called members only, written from the callers; hands on to the
// JDK's DH KeyPairGenerator (SunJCE).
package iaik.security.dh;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.spec.DHParameterSpec;

public class DHKeyPairGenerator extends KeyPairGenerator {
  private final KeyPairGenerator jdk;

  public DHKeyPairGenerator() throws NoSuchAlgorithmException {
    super("DH");
    // Needs SunJCE installed, else getProvider gives null and getInstance throws
    // IllegalArgumentException; the IAIK class implements DH itself.
    jdk = KeyPairGenerator.getInstance("DH", java.security.Security.getProvider("SunJCE"));
  }

  public void initialize(DHParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    jdk.initialize(params, random);
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    jdk.initialize(params, random);
  }

  public void initialize(int keysize, SecureRandom random) {
    jdk.initialize(keysize, random);
  }

  public KeyPair generateKeyPair() {
    return jdk.generateKeyPair();
  }
}
