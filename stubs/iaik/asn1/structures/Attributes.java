// Stand-in for IAIK's iaik.asn1.structures.Attributes: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {
  private final Map<ObjectID, Attribute> attributes = new LinkedHashMap<>();

  public Attributes() {
  }

  public void addAttribute(Attribute attribute) {
    addAttribute(attribute, true);
  }

  /** replace: an attribute of the same type is replaced; otherwise the first one is kept. */
  public void addAttribute(Attribute attribute, boolean replace) {
    if (replace || !attributes.containsKey(attribute.getType())) attributes.put(attribute.getType(), attribute);
  }

  public void addAttributes(Attribute[] list) {
    for (Attribute a : list) addAttribute(a);
  }

  public Attribute getAttribute(ObjectID type) {
    return attributes.get(type);
  }

  public Attribute[] toArray() {
    return attributes.values().toArray(new Attribute[0]);
  }
}
