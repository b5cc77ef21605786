// Stand-in for IAIK's iaik.pkcs.pkcs1.MGF1: called members only, written from the callers.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;
import java.security.MessageDigest;

public class MGF1 extends MaskGenerationAlgorithm {
  public MGF1(AlgorithmID hashAlgorithm, MessageDigest hash) {
    MGF1ParameterSpec spec = new MGF1ParameterSpec(hashAlgorithm);
    spec.setHashEngine(hash);
    setParameters(spec);
  }
}
