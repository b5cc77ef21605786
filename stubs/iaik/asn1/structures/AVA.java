// Stand-in for IAIK's iaik.asn1.structures.AVA: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;

/** AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY }. */
public class AVA {
  private final ObjectID type;
  private final ASN1Object value;

  public AVA(ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }

  AVA(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new CodingException("Not an AttributeTypeAndValue: " + obj);
    type = (ObjectID) obj.getComponentAt(0);
    value = obj.getComponentAt(1);
  }

  public ObjectID getType() {
    return type;
  }

  /** The value's content: a String for string types, ASN1Object[] for a SEQUENCE, ... */
  public Object getValue() {
    return value.getValue();
  }

  ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    seq.addComponent(value);
    return seq;
  }

  /** RFC 2253 form, e.g. CN=Jan Kowalski (non-string values as #hex of their encoding). */
  public String toString() {
    String key = type.getShortName().equals(type.getName()) ? type.getID() : type.getShortName();
    if (!(value instanceof ASN1String)) return key + "=#" + org.bouncycastle.util.encoders.Hex.toHexString(DerCoder.encode(value));
    return key + "=" + escape(value.toString());
  }

  static String escape(String v) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (",+\"\\<>;=".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' ')) || (i == v.length() - 1 && c == ' ')) sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }
}
