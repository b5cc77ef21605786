// Stand-in for IAIK's iaik.asn1.structures.GeneralName: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** GeneralName ::= CHOICE, held as (tag, name): String, Name, ObjectID or the ASN.1 content. */
public class GeneralName implements ASN1Type {
  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  private int type;
  private Object name;

  public GeneralName(int type, Object name) {
    this.type = type;
    this.name = name;
  }

  /** Decodes; an invalid encoding gives IllegalArgumentException. */
  public GeneralName(ASN1Object obj) {
    try {
      decode(obj);
    } catch (CodingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC)) throw new CodingException("Not a GeneralName: " + obj.getAsnType());
    CON_SPEC c = (CON_SPEC) obj;
    type = c.getAsnType().getTag();
    switch (type) {
      case rfc822Name: case dNSName: case uniformResourceIdentifier:
        c.forceImplicitlyTagged(ASN.IA5String);
        name = ((ASN1Object) c.getValue()).getValue();
        break;
      case directoryName:
        name = new Name((ASN1Object) c.getValue());
        break;
      case iPAddress:
        c.forceImplicitlyTagged(ASN.OCTET_STRING);
        byte[] b = (byte[]) ((ASN1Object) c.getValue()).getValue();
        try {
          name = b.length == 4 || b.length == 16 ? InetAddress.getByAddress(b).getHostAddress() : b;
        } catch (UnknownHostException e) {
          name = b;
        }
        break;
      case registeredID:
        c.forceImplicitlyTagged(ASN.ObjectID);
        name = c.getValue();
        break;
      case otherName:
        c.forceImplicitlyTagged(ASN.SEQUENCE);
        OtherName on = OtherName.create((ASN1Object) c.getValue());
        name = on != null ? on : c.getValue();
        break;
      case x400Address: case ediPartyName:
        c.forceImplicitlyTagged(ASN.SEQUENCE);
        name = c.getValue();
        break;
      default:
        throw new CodingException("Unknown GeneralName tag " + type);
    }
  }

  public int getType() {
    return type;
  }

  public Object getName() {
    return name;
  }

  public ASN1Object toASN1Object() {
    switch (type) {
      case rfc822Name: case dNSName: case uniformResourceIdentifier:
        return new CON_SPEC(type, new IA5String((String) name), true);
      case directoryName:
        return new CON_SPEC(type, ((Name) name).toASN1Object());
      case iPAddress:
        try {
          byte[] b = name instanceof byte[] ? (byte[]) name : InetAddress.getByName((String) name).getAddress();
          return new CON_SPEC(type, new OCTET_STRING(b), true);
        } catch (UnknownHostException e) {
          throw new IllegalArgumentException("Invalid IP address " + name);
        }
      case otherName:
        if (name instanceof OtherName) {
          OtherName on = (OtherName) name;
          SEQUENCE seq = new SEQUENCE();
          seq.addComponent(on.getTypeId());
          seq.addComponent(new CON_SPEC(0, on.value));
          return new CON_SPEC(type, seq, true);
        }
        return new CON_SPEC(type, (ASN1Object) name, true);
      default:
        return new CON_SPEC(type, (ASN1Object) name, true);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof GeneralName) || ((GeneralName) o).type != type) return false;
    Object n = ((GeneralName) o).name;
    return type == rfc822Name || type == dNSName ? String.valueOf(name).equalsIgnoreCase(String.valueOf(n))
        : name instanceof ASN1Object ? n instanceof ASN1Object && java.util.Arrays.equals(DerCoder.encode((ASN1Object) name), DerCoder.encode((ASN1Object) n))
        : name.equals(n);
  }

  public int hashCode() {
    return type;
  }

  public String toString() {
    String[] t = {"otherName", "rfc822Name", "dNSName", "x400Address", "directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID"};
    return t[type] + ": " + name;
  }
}
