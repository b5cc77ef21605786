// Stand-in for IAIK's iaik.asn1.ASN1String: called members only, written from the callers; encoding hands on to Bouncy Castle.
package iaik.asn1;

import java.nio.charset.StandardCharsets;
import org.bouncycastle.asn1.*;

public abstract class ASN1String extends ASN1Object {
  protected ASN1String() {
  }

  ASN1String(ASN type, String v) {
    asnType = type;
    value = v;
  }

  /** The value as a Java string (a raw byte[] value holds the encoded content). */
  String text() {
    if (value instanceof byte[]) {
      byte[] b = (byte[]) value;
      return asnType == ASN.BMPString ? new String(b, StandardCharsets.UTF_16BE)
          : asnType == ASN.UNIString ? new String(b, java.nio.charset.Charset.forName("UTF-32BE"))
          : asnType == ASN.UTF8String ? new String(b, StandardCharsets.UTF_8) : new String(b, StandardCharsets.ISO_8859_1);
    }
    return (String) value;
  }

  ASN1Primitive toBC() {
    if (value instanceof byte[]) {
      return DerCoder.raw(asnType.getTag(), (byte[]) value);
    }
    String s = (String) value;
    switch (asnType.getTag()) {
      case 12: return new DERUTF8String(s);
      case 19: return new DERPrintableString(s);
      case 20: return new DERT61String(s);
      case 22: return new DERIA5String(s);
      case 28: return new DERUniversalString(s.getBytes(java.nio.charset.Charset.forName("UTF-32BE")));
      default: return new DERBMPString(s);
    }
  }

  public String toString() {
    return text();
  }
}
