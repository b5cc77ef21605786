// Stand-in for IAIK's iaik.asn1.GeneralizedTime: called members only, written from the callers.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class GeneralizedTime extends ASN1Object {
  /** v: the time string as written in DER, e.g. 20240131120000Z. */
  public GeneralizedTime(String v) {
    asnType = ASN.GeneralizedTime;
    value = v;
  }

  ASN1Primitive toBC() {
    return DerCoder.raw(24, ((String) value).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  public String toString() {
    return (String) value;
  }
}
