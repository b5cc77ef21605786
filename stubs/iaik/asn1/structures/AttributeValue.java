// Stand-in for IAIK's iaik.asn1.structures.AttributeValue: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.Arrays;

public abstract class AttributeValue implements ASN1Type {
  public AttributeValue() {
  }

  public abstract ObjectID getAttributeType();

  public abstract ASN1Object toASN1Object() throws CodingException;

  private byte[] der() {
    try {
      return DerCoder.encode(toASN1Object());
    } catch (CodingException e) {
      return new byte[0];
    }
  }

  /** Equal when of the same type with the same encoding. */
  public boolean equals(Object o) {
    return o instanceof AttributeValue && getAttributeType().equals(((AttributeValue) o).getAttributeType())
        && Arrays.equals(der(), ((AttributeValue) o).der());
  }

  public int hashCode() {
    return Arrays.hashCode(der());
  }

  public String toString() {
    try {
      return String.valueOf(toASN1Object());
    } catch (CodingException e) {
      return getAttributeType().getName();
    }
  }
}
