// Stand-in for IAIK's iaik.pkcs.pkcs8.PrivateKeyInfo: called members only, written from the callers.
package iaik.pkcs.pkcs8;

import iaik.asn1.*;
import iaik.asn1.structures.AlgorithmID;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

/** PKCS#8 PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier, privateKey OCTET STRING }. */
public abstract class PrivateKeyInfo implements PrivateKey {
  /**
   * Decodes and builds PKCS#8 PrivateKeyInfo: the decoding constructors require a SEQUENCE of at
   * least three parts, read the algorithm, pass the OCTET STRING contents to the subclass's decode
   * and re-encode at once, while getEncoded builds lazily and returns a copy.
   */
  protected AlgorithmID private_key_algorithm;
  private byte[] encoded;

  protected PrivateKeyInfo() {
  }

  protected PrivateKeyInfo(ASN1Object keyInfo) throws InvalidKeyException {
    decodeInfo(keyInfo);
  }

  protected PrivateKeyInfo(byte[] der) throws InvalidKeyException {
    try {
      decodeInfo(DerCoder.decode(der));
    } catch (CodingException e) {
      throw new InvalidKeyException("Invalid PKCS#8 encoding: " + e.getMessage());
    }
  }

  protected PrivateKeyInfo(InputStream in) throws IOException, InvalidKeyException {
    try {
      decodeInfo(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new InvalidKeyException("Invalid PKCS#8 encoding: " + e.getMessage());
    }
  }

  private void decodeInfo(ASN1Object obj) throws InvalidKeyException {
    try {
      if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 3) throw new InvalidKeyException("Not a PrivateKeyInfo");
      private_key_algorithm = new AlgorithmID(obj.getComponentAt(1));
      decode(((OCTET_STRING) obj.getComponentAt(2)).getWholeValue());
      createPrivateKeyInfo();
    } catch (IOException | ClassCastException | IllegalArgumentException e) {
      throw new InvalidKeyException("Invalid PrivateKeyInfo: " + e.getMessage());
    }
  }

  /** The key's own encoding (the privateKey OCTET STRING contents). */
  protected abstract byte[] encode();

  protected abstract void decode(byte[] encodedKey) throws InvalidKeyException;

  /** Builds the PKCS#8 encoding from private_key_algorithm and encode(). */
  public void createPrivateKeyInfo() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(0));
    seq.addComponent(private_key_algorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encode()));
    encoded = DerCoder.encode(seq);
  }

  public byte[] getEncoded() {
    if (encoded == null) createPrivateKeyInfo();
    return encoded.clone();
  }

  public String getFormat() {
    return "PKCS#8";
  }
}
