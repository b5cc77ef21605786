// Stand-in for IAIK's iaik.x509.extensions.smime.SMIMECapability: called members only, written from the callers.
package iaik.x509.extensions.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** SMIMECapability ::= SEQUENCE { capabilityID OBJECT IDENTIFIER, parameters ANY OPTIONAL } (RFC 4262). */
public class SMIMECapability {
  private final ObjectID id;
  private final ASN1Object parameters;

  public SMIMECapability(ObjectID id, ASN1Object parameters) {
    this.id = id;
    this.parameters = parameters;
  }

  SMIMECapability(ASN1Object obj) throws Exception {
    id = (ObjectID) obj.getComponentAt(0);
    parameters = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  public ObjectID getCapabilityID() {
    return id;
  }

  public ASN1Object getParameters() {
    return parameters;
  }

  ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(id);
    if (parameters != null) seq.addComponent(parameters);
    return seq;
  }

  public String toString() {
    return id.getNameAndID() + (parameters != null ? " " + parameters : "");
  }
}
