// Stand-in for IAIK's iaik.asn1.OCTET_STRING: called members only, written from the callers.
package iaik.asn1;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

public class OCTET_STRING extends ASN1Object {
  public OCTET_STRING(byte[] v) {
    asnType = ASN.OCTET_STRING;
    value = v;
  }

  /** The whole content (a constructed BER string arrives already joined). */
  public byte[] getWholeValue() throws IOException {
    return (byte[]) value;
  }

  ASN1Primitive toBC() {
    return new DEROctetString((byte[]) value);
  }

  public String toString() {
    return "OCTET STRING " + Hex.toHexString((byte[]) value);
  }
}
