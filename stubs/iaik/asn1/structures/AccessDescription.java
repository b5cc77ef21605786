// Stand-in for IAIK's iaik.asn1.structures.AccessDescription: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;

/** AccessDescription ::= SEQUENCE { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }. */
public class AccessDescription implements ASN1Type {
  private ObjectID accessMethod;
  private GeneralName accessLocation;

  public AccessDescription(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new CodingException("Not an AccessDescription: " + obj);
    accessMethod = (ObjectID) obj.getComponentAt(0);
    accessLocation = new GeneralName(obj.getComponentAt(1));
  }

  public ObjectID getAccessMethod() {
    return accessMethod;
  }

  public GeneralName getAccessLocation() {
    return accessLocation;
  }

  /** The location if it is a URI, else null. */
  public String getUriAccessLocation() {
    return accessLocation.getType() == GeneralName.uniformResourceIdentifier ? (String) accessLocation.getName() : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(accessMethod);
    seq.addComponent(accessLocation.toASN1Object());
    return seq;
  }

  public String toString() {
    return accessMethod.getName() + ": " + accessLocation;
  }
}
