// Stand-in for IAIK's SHA-1/SHA-2 with RSA (PKCS#1 v1.5) signature engines of the PKCS#11 provider, written from the
// callers (Signature names the program requests; registered in IAIKPkcs11Algorithm.properties): as the first commit's
// ExternalRipeMd160RsaSignature, the hash is made in software and its DigestInfo is signed on the token (CKM_RSA_PKCS).
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs7.DigestInfo;

public abstract class ExternalShaRsaSignature extends ExternalHashSignature {
  private final String digestName;
  private final AlgorithmID digestAlgorithm;

  protected ExternalShaRsaSignature(String digestName, AlgorithmID digestAlgorithm) {
    this.digestName = digestName;
    this.digestAlgorithm = digestAlgorithm;
  }

  protected String getAlgorithmName() {
    return digestName.replace("-", "") + "withRSA";
  }

  protected Mechanism getMechanism() {
    return Mechanism.RSA_PKCS;
  }

  protected String getMessageDigestName() {
    return digestName;
  }

  protected byte[] prepareHash(byte[] hash) {
    return new DigestInfo(digestAlgorithm, hash).toByteArray();
  }

  public static class Sha1 extends ExternalShaRsaSignature {
    public Sha1() {
      super("SHA-1", AlgorithmID.sha1);
    }
  }

  public static class Sha256 extends ExternalShaRsaSignature {
    public Sha256() {
      super("SHA-256", AlgorithmID.sha256);
    }
  }

  public static class Sha384 extends ExternalShaRsaSignature {
    public Sha384() {
      super("SHA-384", AlgorithmID.sha384);
    }
  }

  public static class Sha512 extends ExternalShaRsaSignature {
    public Sha512() {
      super("SHA-512", AlgorithmID.sha512);
    }
  }
}
