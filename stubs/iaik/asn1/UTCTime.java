// Stand-in for IAIK's iaik.asn1.UTCTime (needed to decode UTCTime values; ChoiceOfTime reads it).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class UTCTime extends ASN1Object {
  public UTCTime(String v) {
    asnType = ASN.UTCTime;
    value = v;
  }

  ASN1Primitive toBC() {
    return DerCoder.raw(23, ((String) value).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  public String toString() {
    return (String) value;
  }
}
