// Stand-in for IAIK's iaik.security.rsa.RSAPublicKey: called members only, written from the callers; encode() gives the
// PKCS#1 RSAPublicKey DER (SEQUENCE { modulus, publicExponent }), built with Bouncy Castle.
package iaik.security.rsa;

import java.io.IOException;
import java.math.BigInteger;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {
  private final java.security.interfaces.RSAPublicKey key;

  public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
    this.key = key;
  }

  public byte[] encode() {
    try {
      return new org.bouncycastle.asn1.pkcs.RSAPublicKey(key.getModulus(), key.getPublicExponent()).getEncoded("DER");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public BigInteger getModulus() { return key.getModulus(); }

  public BigInteger getPublicExponent() { return key.getPublicExponent(); }

  public String getAlgorithm() { return key.getAlgorithm(); }

  public String getFormat() { return key.getFormat(); }

  public byte[] getEncoded() { return key.getEncoded(); }
}
