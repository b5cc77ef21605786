// Stand-in for IAIK's iaik.x509.PublicKeyInfo: called members only, written from the callers.
// Base of public keys kept as X.509 SubjectPublicKeyInfo; subclasses encode/decode the subjectPublicKey bits.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

public abstract class PublicKeyInfo implements PublicKey {
  protected AlgorithmID public_key_algorithm;
  private byte[] encoded;

  protected PublicKeyInfo() {
  }

  public PublicKeyInfo(byte[] der) throws InvalidKeyException {
    try {
      decodeInfo(DerCoder.decode(der));
    } catch (CodingException e) {
      throw new InvalidKeyException("No SubjectPublicKeyInfo: " + e.getMessage());
    }
  }

  public PublicKeyInfo(InputStream in) throws IOException, InvalidKeyException {
    try {
      decodeInfo(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new InvalidKeyException("No SubjectPublicKeyInfo: " + e.getMessage());
    }
  }

  public PublicKeyInfo(ASN1Object obj) throws InvalidKeyException {
    decodeInfo(obj);
  }

  private void decodeInfo(ASN1Object obj) throws InvalidKeyException {
    try {
      public_key_algorithm = new AlgorithmID(obj.getComponentAt(0));
      decode((byte[]) obj.getComponentAt(1).getValue());
      encoded = DerCoder.encode(obj);
    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("No SubjectPublicKeyInfo: " + e);
    }
  }

  /** The subjectPublicKey BIT STRING contents. */
  public abstract byte[] encode();

  protected abstract void decode(byte[] subjectPublicKey) throws InvalidKeyException;

  /** Builds the SubjectPublicKeyInfo from public_key_algorithm and encode(). */
  protected void createPublicKeyInfo() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(public_key_algorithm.toASN1Object());
    seq.addComponent(new BIT_STRING(encode()));
    encoded = DerCoder.encode(seq);
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public String getFormat() {
    return "X.509";
  }

  public boolean equals(Object o) {
    return o instanceof PublicKey && Arrays.equals(encoded, ((PublicKey) o).getEncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(encoded);
  }

  public String toString() {
    return public_key_algorithm.getName() + " public key";
  }
}
