// Stand-in for IAIK's iaik.security.dsa.DSAPublicKey: called members only, written from the callers; encode() gives the
// DER INTEGER y (the content of the certificate's subjectPublicKey), built with Bouncy Castle.
package iaik.security.dsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import org.bouncycastle.asn1.ASN1Integer;

public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {
  private final java.security.interfaces.DSAPublicKey key;

  public DSAPublicKey(java.security.interfaces.DSAPublicKey key) {
    this.key = key;
  }

  public byte[] encode() {
    try {
      return new ASN1Integer(key.getY()).getEncoded("DER");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public BigInteger getY() { return key.getY(); }

  public DSAParams getParams() { return key.getParams(); }

  public String getAlgorithm() { return key.getAlgorithm(); }

  public String getFormat() { return key.getFormat(); }

  public byte[] getEncoded() { return key.getEncoded(); }
}
