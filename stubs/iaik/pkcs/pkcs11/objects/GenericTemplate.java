// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.GenericTemplate: called members only; a template of
// freely chosen attributes.
package iaik.pkcs.pkcs11.objects;

import java.util.ArrayList;
import java.util.List;

public class GenericTemplate extends Object {
  public GenericTemplate() {
  }

  public void addAttribute(Attribute attribute) {
    add(attribute);
  }

  public void addAllPresentAttributes(Object object) {
    for (Attribute a : object.getAttributeTable().values()) {
      if (a.isPresent()) {
        add(a);
      }
    }
  }

  public List<Attribute> getSetAttributes() {
    List<Attribute> set = new ArrayList<>();
    for (Attribute a : attributeTable.values()) {
      if (a.isPresent()) {
        set.add(a);
      }
    }
    return set;
  }
}
