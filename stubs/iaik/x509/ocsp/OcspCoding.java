// Part of the stand-in for IAIK's iaik.x509.ocsp package: conversions between the iaik.asn1 objects and Bouncy Castle's.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

final class OcspCoding {
  private OcspCoding() {
  }

  static ASN1Primitive toBC(ASN1Object obj) {
    try {
      return ASN1Primitive.fromByteArray(DerCoder.encode(obj));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] der(ASN1Encodable obj) {
    try {
      return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  static ASN1Object toIaik(ASN1Encodable obj) {
    try {
      return DerCoder.decode(der(obj));
    } catch (CodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The nonce from an id-pkix-ocsp-nonce extnValue: the OCTET STRING's contents, or the raw value. */
  static byte[] nonce(byte[] extnValue) {
    try {
      ASN1Primitive p = ASN1Primitive.fromByteArray(extnValue);
      if (p instanceof org.bouncycastle.asn1.ASN1OctetString) return ((org.bouncycastle.asn1.ASN1OctetString) p).getOctets();
    } catch (IOException | RuntimeException e) {
      // not DER: the raw value is the nonce
    }
    return extnValue;
  }
}
