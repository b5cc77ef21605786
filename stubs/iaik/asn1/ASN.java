// Stand-in for IAIK's iaik.asn1.ASN: called members only, written from the callers.
package iaik.asn1;

import java.lang.reflect.Array;
import java.util.Vector;

public final class ASN {
  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
  public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
  public static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  public static final ASN PrintableString = new ASN(19, "PrintableString");
  public static final ASN T61String = new ASN(20, "T61String");
  public static final ASN IA5String = new ASN(22, "IA5String");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  public static final ASN UNIString = new ASN(28, "UniversalString");
  public static final ASN BMPString = new ASN(30, "BMPString");
  public static final ASN CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC");
  static final ASN UNKNOWN = new ASN(-2, "UNKNOWN");

  private final int tag;
  private final String name;

  private final boolean context;

  ASN(int tag, String name) {
    this(tag, name, false);
  }

  ASN(int tag, String name, boolean context) {
    this.tag = tag;
    this.name = name;
    this.context = context || tag == -1;
  }

  /** Context-specific types equal CON_SPEC (any tag) and each other by tag; universal types by tag. */
  public boolean equals(Object o) {
    if (!(o instanceof ASN)) return false;
    ASN a = (ASN) o;
    if (context != a.context) return false;
    return tag == a.tag || context && (tag == -1 || a.tag == -1);
  }

  public int hashCode() {
    return context ? -1 : tag;
  }

  public int getTag() {
    return tag;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }

  public static ASN1Object createSequenceOf(ASN1Type[] items) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (ASN1Type t : items) seq.addComponent(t.toASN1Object());
    return seq;
  }

  /** A component that cannot be built gives IllegalArgumentException. */
  public static ASN1Object createSequenceOf(Vector<?> items) {
    try {
      return createSequenceOf(items.toArray(new ASN1Type[0]));
    } catch (CodingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public static ASN1Object createSetOf(ASN1Type[] items) throws CodingException {
    SET set = new SET();
    for (ASN1Type t : items) set.addComponent(t.toASN1Object());
    return set;
  }

  /** An element that cannot be decoded gives IllegalArgumentException. */
  public static ASN1Type[] parseSequenceOf(ASN1Object seq, Class<?> type) {
    int n = seq.countComponents();
    ASN1Type[] out = (ASN1Type[]) Array.newInstance(type, n);
    try {
      for (int i = 0; i < n; i++) {
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        out[i] = (ASN1Type) c.newInstance();
        out[i].decode(seq.getComponentAt(i));
      }
    } catch (ReflectiveOperationException | CodingException e) {
      throw new IllegalArgumentException("Cannot decode " + type.getName() + ": " + e, e);
    }
    return out;
  }
}
