// Stand-in for IAIK's iaik.asn1.structures.RDN: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** RelativeDistinguishedName ::= SET OF AttributeTypeAndValue. */
public class RDN {
  private final List<AVA> avas = new ArrayList<>();

  RDN(ASN1Object set) throws CodingException {
    if (!set.isA(ASN.SET) || set.countComponents() == 0) throw new CodingException("Not an RDN: " + set);
    for (int i = 0; i < set.countComponents(); i++) avas.add(new AVA(set.getComponentAt(i)));
  }

  public Enumeration<AVA> elements() {
    return Collections.enumeration(avas);
  }

  ASN1Object toASN1Object() {
    SET set = new SET();
    for (AVA a : avas) set.addComponent(a.toASN1Object());
    return set;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (AVA a : avas) sb.append(sb.length() > 0 ? "+" : "").append(a);
    return sb.toString();
  }
}
