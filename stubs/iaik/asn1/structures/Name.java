// Stand-in for IAIK's iaik.asn1.structures.Name: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** An X.500 Name: SEQUENCE OF RDN, kept in encoding order. */
public class Name implements Principal, ASN1Type {
  private final List<RDN> rdns = new ArrayList<>();

  public Name(byte[] der) throws CodingException {
    decode(DerCoder.decode(der));
  }

  /** Decodes; an invalid encoding gives IllegalArgumentException. */
  public Name(ASN1Object obj) {
    try {
      decode(obj);
    } catch (CodingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) throw new CodingException("Not a Name: " + obj.getAsnType());
    rdns.clear();
    for (int i = 0; i < obj.countComponents(); i++) rdns.add(new RDN(obj.getComponentAt(i)));
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (RDN r : rdns) seq.addComponent(r.toASN1Object());
    return seq;
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public Enumeration<RDN> elements() {
    return Collections.enumeration(rdns);
  }

  /** The value of the first AVA of the given type, or null. */
  public String getRDN(ObjectID type) {
    for (RDN r : rdns)
      for (AVA a : Collections.list(r.elements()))
        if (a.getType().equals(type)) return String.valueOf(a.getValue());
    return null;
  }

  /** RFC 2253: RDNs last-to-first, e.g. CN=Jan,O=Firma,C=PL. */
  public String getRFC2253String() throws iaik.utils.RFC2253NameParserException {
    return rfc2253();
  }

  private String rfc2253() {
    StringBuilder sb = new StringBuilder();
    for (int i = rdns.size() - 1; i >= 0; i--) sb.append(sb.length() > 0 ? "," : "").append(rdns.get(i));
    return sb.toString();
  }

  public String getName() {
    return rfc2253();
  }

  public boolean equals(Object o) {
    return o instanceof Name && Arrays.equals(getEncoded(), ((Name) o).getEncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(getEncoded());
  }

  public String toString() {
    return rfc2253();
  }
}
