// Stand-in for IAIK's iaik.asn1.structures.OtherName: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OtherName ::= SEQUENCE { type-id OBJECT IDENTIFIER, value [0] EXPLICIT ANY }. A class registered
 * for a type-id is what GeneralName.getName() gives for such names (else the SEQUENCE as read); it is
 * that SEQUENCE too, so callers that read the name's components still can.
 */
public class OtherName extends SEQUENCE {
  private static final Map<ObjectID, Class<? extends OtherName>> REGISTERED = new ConcurrentHashMap<>();

  protected ObjectID typeId;
  protected ASN1Object value;

  public OtherName() {
  }

  public static void register(ObjectID typeId, Class<? extends OtherName> cls) {
    REGISTERED.put(typeId, cls);
  }

  /** The registered view of an otherName SEQUENCE, or null when its type-id has no class. */
  static OtherName create(ASN1Object seq) {
    if (seq.countComponents() != 2 || !seq.getComponentAt(0).isA(ASN.ObjectID)) return null;
    Class<? extends OtherName> cls = REGISTERED.get((ObjectID) seq.getComponentAt(0));
    if (cls == null) return null;
    try {
      OtherName n = cls.getDeclaredConstructor().newInstance();
      n.typeId = (ObjectID) seq.getComponentAt(0);
      n.addComponent(seq.getComponentAt(0));
      n.addComponent(seq.getComponentAt(1));
      n.decodeValue((ASN1Object) seq.getComponentAt(1).getValue());
      return n;
    } catch (Exception e) {
      return null;
    }
  }

  public ObjectID getTypeId() {
    return typeId;
  }

  /** Reads the value inside [0]; subclasses interpret it. */
  protected void decodeValue(ASN1Object value) throws CodingException {
    this.value = value;
  }

  public String toString() {
    return typeId.getNameAndID() + ": " + value;
  }
}
