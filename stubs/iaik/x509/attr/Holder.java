// Stand-in for IAIK's iaik.x509.attr.Holder: called members only, written from the callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import java.util.Arrays;

/** The Holder of an attribute certificate (RFC 5755 4.2.2), kept as decoded; equal by DER. */
public class Holder {
  private final ASN1Object encoded;

  public Holder(ASN1Object obj) {
    encoded = obj;
  }

  public ASN1Object toASN1Object() {
    return encoded;
  }

  public boolean equals(Object o) {
    return o instanceof Holder && Arrays.equals(DerCoder.encode(encoded), DerCoder.encode(((Holder) o).encoded));
  }

  public int hashCode() {
    return Arrays.hashCode(DerCoder.encode(encoded));
  }

  public String toString() {
    return String.valueOf(encoded);
  }
}
