// Stand-in for IAIK's iaik.x509.attr.Targets: called members only, written from the callers.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import java.util.ArrayList;
import java.util.List;

/** Targets ::= SEQUENCE OF Target (RFC 5755 4.3.2). */
public class Targets {
  private final List<Target> targets = new ArrayList<>();

  public Targets(ASN1Object obj) throws CodingException {
    if (!(obj instanceof SEQUENCE)) throw new CodingException("Targets is not a SEQUENCE");
    for (int i = 0; i < obj.countComponents(); i++) targets.add(new Target(obj.getComponentAt(i)));
  }

  public Target[] getTargets() {
    return targets.toArray(new Target[0]);
  }

  public boolean containsTarget(Target target) {
    return targets.contains(target);
  }

  public boolean removeTarget(Target target) {
    return targets.remove(target);
  }

  public int size() {
    return targets.size();
  }

  /** A Target is matched as a whole; a GeneralName against the targetName/targetGroup names. */
  public boolean isTargetFor(Object target) throws TargetException {
    if (target instanceof Target) return containsTarget((Target) target);
    if (target instanceof GeneralName) {
      for (Target t : targets) if (target.equals(t.getName())) return true;
      return false;
    }
    throw new TargetException("Cannot check a target of type " + (target == null ? null : target.getClass().getName()));
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (Target t : targets) seq.addComponent(t.toASN1Object());
    return seq;
  }

  public boolean equals(Object o) {
    return o instanceof Targets && targets.equals(((Targets) o).targets);
  }

  public int hashCode() {
    return targets.hashCode();
  }

  public String toString(boolean detailed) {
    return detailed ? targets.toString() : targets.size() + " target(s)";
  }

  public String toString() {
    return toString(false);
  }
}
