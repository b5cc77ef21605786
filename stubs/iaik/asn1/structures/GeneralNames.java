// Stand-in for IAIK's iaik.asn1.structures.GeneralNames: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** GeneralNames ::= SEQUENCE OF GeneralName. */
public class GeneralNames implements ASN1Type {
  private final List<GeneralName> names = new ArrayList<>();

  public GeneralNames() {
  }

  public GeneralNames(GeneralName name) {
    names.add(name);
  }

  /** Decodes; an invalid encoding gives IllegalArgumentException. */
  public GeneralNames(ASN1Object obj) {
    try {
      decode(obj);
    } catch (CodingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) throw new CodingException("Not GeneralNames: " + obj.getAsnType());
    names.clear();
    for (int i = 0; i < obj.countComponents(); i++) names.add(new GeneralName(obj.getComponentAt(i)));
  }

  public void addName(GeneralName name) {
    names.add(name);
  }

  public Enumeration<GeneralName> getNames() {
    return Collections.enumeration(names);
  }

  /** The names of the given type. */
  public GeneralName[] getNames(int type) {
    List<GeneralName> out = new ArrayList<>();
    for (GeneralName n : names) if (n.getType() == type) out.add(n);
    return out.toArray(new GeneralName[0]);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (GeneralName n : names) seq.addComponent(n.toASN1Object());
    return seq;
  }

  public boolean equals(Object o) {
    return o instanceof GeneralNames && names.equals(((GeneralNames) o).names);
  }

  public int hashCode() {
    return names.hashCode();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (GeneralName n : names) sb.append(sb.length() > 0 ? "\n" : "").append(n);
    return sb.toString();
  }
}
