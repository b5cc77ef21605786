// Stand-in for IAIK's iaik.asn1.structures.PolicyQualifierInfo: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;

/** PolicyQualifierInfo ::= SEQUENCE { policyQualifierId OBJECT IDENTIFIER, qualifier ANY }. */
public class PolicyQualifierInfo {
  private final ObjectID policyQualifier;
  private final ASN1Object qualifierValue;

  PolicyQualifierInfo(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new CodingException("Not a PolicyQualifierInfo: " + obj);
    policyQualifier = (ObjectID) obj.getComponentAt(0);
    qualifierValue = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
  }

  public ObjectID getPolicyQualifier() {
    return policyQualifier;
  }

  public ASN1Object getQualifierValue() {
    return qualifierValue;
  }

  /** The CPS URI of an id-qt-cps qualifier, else null. */
  public String getCPSuri() {
    return policyQualifier.equals(ObjectID.id_pkix_cps) && qualifierValue != null ? String.valueOf(qualifierValue.getValue()) : null;
  }

  ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyQualifier);
    if (qualifierValue != null) seq.addComponent(qualifierValue);
    return seq;
  }

  public String toString() {
    return policyQualifier.getName() + ": " + qualifierValue;
  }
}
