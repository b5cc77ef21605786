// Stand-in for IAIK's iaik.asn1.CON_SPEC: called members only, written from the callers; tagging hands on to Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;

/** A context-specific [tag] object; getAsnType().getTag() gives the tag number. */
public class CON_SPEC extends ConstructedType {
  private boolean implicit;
  private ASN1TaggedObject decoded; // the tagged object as read, for forceImplicitlyTagged

  public CON_SPEC(int tag, ASN1Object obj) {
    this(tag, obj, false);
  }

  public CON_SPEC(int tag, ASN1Object obj, boolean implicitlyTagged) {
    asnType = new ASN(tag, "CONTEXT SPECIFIC [" + tag + "]", true);
    implicit = implicitlyTagged;
    setInner(obj);
  }

  CON_SPEC(ASN1TaggedObject t) throws CodingException {
    this(t.getTagNo(), null, false);
    decoded = t;
    if (t.isExplicit()) {
      setInner(DerCoder.fromBC(t.getExplicitBaseObject().toASN1Primitive()));
    } else {
      implicit = true; // content kept as an OCTET STRING until forceImplicitlyTagged says its type
      ASN1Primitive content;
      try {
        content = t.getBaseUniversal(false, 4);
      } catch (RuntimeException e) {
        content = t.getBaseUniversal(false, 16);
      }
      setInner(DerCoder.fromBC(content));
    }
  }

  private void setInner(ASN1Object obj) {
    components.clear();
    if (obj != null) components.add(obj);
    value = obj;
  }

  public Object getValue() {
    return value;
  }

  public boolean isImplicitlyTagged() {
    return implicit;
  }

  /** Reads the (decoded) content as implicitly tagged with the given universal type. */
  /** An unreadable content gives IllegalArgumentException. */
  public void forceImplicitlyTagged(ASN type) {
    if (decoded == null) {
      implicit = true;
      return;
    }
    try {
      setInner(DerCoder.fromBC(decoded.getBaseUniversal(false, type.getTag())));
      implicit = true;
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Cannot read [" + asnType.getTag() + "] as implicit " + type + ": " + e.getMessage(), e);
    }
  }

  ASN1Primitive toBC() {
    return new DERTaggedObject(!implicit, asnType.getTag(), ((ASN1Object) value).toBC());
  }

  public String toString() {
    return "[" + asnType.getTag() + "]" + (implicit ? " IMPLICIT " : " ") + value;
  }
}
