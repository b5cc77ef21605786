// Stand-in for IAIK's iaik.pkcs.pkcs1.MGF1ParameterSpec: called members only, written from the callers.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

public class MGF1ParameterSpec implements AlgorithmParameterSpec {
  private final AlgorithmID hashAlgorithm;
  private MessageDigest hashEngine;

  public MGF1ParameterSpec(AlgorithmID hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }

  public void setHashEngine(MessageDigest hashEngine) {
    this.hashEngine = hashEngine;
  }

  AlgorithmID hashAlgorithm() {
    return hashAlgorithm;
  }

  MessageDigest hashEngine() {
    try {
      return hashEngine != null ? hashEngine : hashAlgorithm.getMessageDigestInstance();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
