// Stand-in for IAIK's iaik.asn1.BIT_STRING: called members only, written from the callers.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

public class BIT_STRING extends ASN1Object {
  private int padBits;

  public BIT_STRING(byte[] v) {
    this(v, 0);
  }

  BIT_STRING(byte[] v, int padBits) {
    asnType = ASN.BIT_STRING;
    value = v;
    this.padBits = padBits;
  }

  /** Bits given as a string of '0'/'1', first bit first. */
  public BIT_STRING(String bits) {
    asnType = ASN.BIT_STRING;
    byte[] b = new byte[(bits.length() + 7) / 8];
    for (int i = 0; i < bits.length(); i++)
      if (bits.charAt(i) == '1') b[i / 8] |= (byte) (0x80 >>> (i % 8));
    value = b;
    padBits = b.length * 8 - bits.length();
  }

  public String getBinaryString() {
    byte[] b = (byte[]) value;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length * 8 - padBits; i++) sb.append((b[i / 8] & (0x80 >>> (i % 8))) != 0 ? '1' : '0');
    return sb.toString();
  }

  ASN1Primitive toBC() {
    return new DERBitString((byte[]) value, padBits);
  }

  public String toString() {
    return "BIT STRING " + getBinaryString();
  }
}
