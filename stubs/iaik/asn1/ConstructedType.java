// Stand-in for IAIK's iaik.asn1.ConstructedType: called members only, written from the callers.
package iaik.asn1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import org.bouncycastle.asn1.ASN1EncodableVector;

public abstract class ConstructedType extends ASN1Object {
  protected final List<ASN1Object> components = new ArrayList<>();

  public void addComponent(ASN1Object component) {
    components.add(component);
  }

  public int countComponents() {
    return components.size();
  }

  public ASN1Object getComponentAt(int index) {
    return components.get(index);
  }

  public Enumeration<ASN1Object> getComponents() {
    return Collections.enumeration(components);
  }

  public Object getValue() {
    return components.toArray(new ASN1Object[0]);
  }

  ASN1EncodableVector bcComponents() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ASN1Object c : components) v.add(c.toBC());
    return v;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(asnType.getName()).append(" {");
    for (ASN1Object c : components) sb.append("\n  ").append(String.valueOf(c).replace("\n", "\n  "));
    return sb.append("\n}").toString();
  }
}
