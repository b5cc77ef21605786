// Stand-in for IAIK's iaik.x509.attr.Target: called members only, written from the callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.GeneralName;
import java.util.Arrays;

/** Target ::= CHOICE { targetName [0] GeneralName, targetGroup [1] GeneralName, targetCert [2] TargetCert } (RFC 5755). */
public class Target {
  public static final int targetName = 0;
  public static final int targetGroup = 1;
  public static final int targetCert = 2;
  private final ASN1Object encoded;

  public Target(int type, GeneralName name) {
    encoded = new CON_SPEC(type, name.toASN1Object());
  }

  Target(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC) || obj.getAsnType().getTag() > 2) throw new CodingException("Not a Target: " + obj);
    encoded = obj;
  }

  public int getType() {
    return encoded.getAsnType().getTag();
  }

  /** The GeneralName of a targetName or targetGroup, else null. */
  public GeneralName getName() {
    return getType() == targetCert ? null : new GeneralName((ASN1Object) encoded.getValue());
  }

  ASN1Object toASN1Object() {
    return encoded;
  }

  public boolean equals(Object o) {
    return o instanceof Target && Arrays.equals(DerCoder.encode(encoded), DerCoder.encode(((Target) o).encoded));
  }

  public int hashCode() {
    return Arrays.hashCode(DerCoder.encode(encoded));
  }

  public String toString() {
    String[] t = {"targetName", "targetGroup", "targetCert"};
    return t[getType()] + ": " + (getType() == targetCert ? encoded.getValue() : getName());
  }
}
