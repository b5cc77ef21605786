// Stand-in for IAIK's iaik.asn1.ASN1: called members only, written from the callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** An ASN.1 object together with its DER encoding. */
public class ASN1 {
  private final ASN1Object obj;
  private final byte[] der;

  public ASN1(ASN1Object obj) {
    this.obj = obj;
    this.der = DerCoder.encode(obj);
  }

  public ASN1(byte[] der) throws CodingException {
    this.obj = DerCoder.decode(der);
    this.der = der.clone();
  }

  public ASN1(InputStream in) throws CodingException, IOException {
    this.der = DerInputStream.readTLV(in);
    this.obj = DerCoder.decode(der);
  }

  public ASN1Object toASN1Object() {
    return obj;
  }

  public byte[] toByteArray() {
    return der.clone();
  }

  public int countComponents() {
    return obj.countComponents();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (index < 0 || index >= obj.countComponents()) throw new CodingException("No component " + index);
    return obj.getComponentAt(index);
  }

  /** SHA-1 over the encoding. */
  public byte[] fingerprint() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(der);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    return obj.toString();
  }
}
