// Stand-in for IAIK's iaik.cms.AttributeValueResolver: called members only, written from the callers (CMSAttribute).
// Turns an UnknownAttributeValue into the registered AttributeValue class of its type, if any.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

public final class AttributeValueResolver {
  private AttributeValueResolver() {
  }

  public static AttributeValue resolve(UnknownAttributeValue value) {
    try {
      Attribute a = new Attribute(value.getAttributeType(), new ASN1Object[] {value.toASN1Object()});
      return a.getAttributeValue();
    } catch (Exception e) {
      return value;
    }
  }
}
