// Stand-in for IAIK's iaik.pkcs.pkcs7.DigestInfo: called members only, written from the callers.
package iaik.pkcs.pkcs7;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/** DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }. */
public class DigestInfo {
  private final AlgorithmID digestAlgorithm;
  private final byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest.clone();
  }

  public byte[] toByteArray() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(digestAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(seq);
  }
}
