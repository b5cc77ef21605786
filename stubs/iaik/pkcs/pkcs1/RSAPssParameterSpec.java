// Stand-in for IAIK's iaik.pkcs.pkcs1.RSAPssParameterSpec: called members only, written from the callers; a JCA PSSParameterSpec.
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;
import java.security.MessageDigest;
import java.security.spec.PSSParameterSpec;

public class RSAPssParameterSpec extends PSSParameterSpec {
  private MessageDigest hashEngine;
  private MaskGenerationAlgorithm mgfEngine;

  /** mgfAlgorithm: MGF1 whose parameter names its hash (SHA-1 when absent). */
  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID mgfAlgorithm, int saltLength) {
    super(hashAlgorithm.getName(), "MGF1", new java.security.spec.MGF1ParameterSpec(mgfHash(mgfAlgorithm)), saltLength, 1);
  }

  private static String mgfHash(AlgorithmID mgf) {
    iaik.asn1.ASN1Object p = mgf.getParameter();
    return p == null || p.isA(iaik.asn1.ASN.NULL) ? "SHA-1" : new AlgorithmID(p).getName();
  }

  public void setHashEngine(MessageDigest hashEngine) {
    this.hashEngine = hashEngine;
  }

  public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) {
    this.mgfEngine = mgfEngine;
  }
}
