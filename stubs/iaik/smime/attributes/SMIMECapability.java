// Stand-in for IAIK's iaik.smime.attributes.SMIMECapability: called members only, written from the callers.
// SMIMECapability ::= SEQUENCE { capabilityID OBJECT IDENTIFIER, parameters ANY OPTIONAL } (RFC 8551 2.5.2).
package iaik.smime.attributes;

import iaik.asn1.*;
import java.util.Arrays;

public class SMIMECapability implements ASN1Type {
  private ObjectID capabilityID;
  private ASN1Object parameters;

  public SMIMECapability() {
  }

  public SMIMECapability(ObjectID capabilityID, ASN1Object parameters) {
    this.capabilityID = capabilityID;
    this.parameters = parameters;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || !obj.getComponentAt(0).isA(ASN.ObjectID)) throw new CodingException("Not an SMIMECapability");
    capabilityID = (ObjectID) obj.getComponentAt(0);
    parameters = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  public ObjectID getCapabilityID() {
    return capabilityID;
  }

  public ASN1Object getParameters() {
    return parameters;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(capabilityID);
    if (parameters != null) seq.addComponent(parameters);
    return seq;
  }

  public boolean equals(Object o) {
    return o instanceof SMIMECapability && Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((SMIMECapability) o).toASN1Object()));
  }

  public int hashCode() {
    return capabilityID.hashCode();
  }

  public String toString() {
    return capabilityID.getName() + (parameters != null ? " " + parameters : "");
  }
}
