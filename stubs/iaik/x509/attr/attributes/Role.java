// Stand-in for IAIK's iaik.x509.attr.attributes.Role: called members only, written from the callers.
package iaik.x509.attr.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

/** RoleSyntax ::= SEQUENCE { roleAuthority [0] GeneralNames OPTIONAL, roleName [1] GeneralName } (RFC 5755 4.4.5). */
public class Role extends AttributeValue {
  public static final ObjectID oid = new ObjectID("2.5.4.72", "role");
  private GeneralNames roleAuthority;
  private GeneralName roleName;

  public Role() {
  }

  public Role(GeneralName roleName) {
    this.roleName = roleName;
  }

  /** Decodes a RoleSyntax; an invalid one gives IllegalArgumentException. */
  public Role(ASN1Object obj) {
    try {
      decode(obj);
    } catch (CodingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      roleAuthority = null;
      roleName = null;
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        if (c.getAsnType().getTag() == 0) {
          c.forceImplicitlyTagged(ASN.SEQUENCE);
          roleAuthority = new GeneralNames((ASN1Object) c.getValue());
        } else if (c.getAsnType().getTag() == 1) {
          roleName = new GeneralName((ASN1Object) c.getValue());
        }
      }
    } catch (Exception e) {
      throw new CodingException("Invalid RoleSyntax: " + e);
    }
    if (roleName == null) throw new CodingException("RoleSyntax without roleName");
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (roleAuthority != null) seq.addComponent(new CON_SPEC(0, roleAuthority.toASN1Object(), true));
    seq.addComponent(new CON_SPEC(1, roleName.toASN1Object()));
    return seq;
  }

  public GeneralNames getRoleAuthority() {
    return roleAuthority;
  }

  public GeneralName getRoleName() {
    return roleName;
  }

  public String toString() {
    return "roleName: " + roleName + (roleAuthority != null ? ", roleAuthority: " + roleAuthority : "");
  }
}
