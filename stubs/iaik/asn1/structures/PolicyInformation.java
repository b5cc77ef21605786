// Stand-in for IAIK's iaik.asn1.structures.PolicyInformation: called members only, written from the callers.
package iaik.asn1.structures;

import iaik.asn1.*;

/** PolicyInformation ::= SEQUENCE { policyIdentifier OBJECT IDENTIFIER, policyQualifiers SEQUENCE OF PolicyQualifierInfo OPTIONAL }. */
public class PolicyInformation implements ASN1Type {
  private ObjectID policyIdentifier;
  private PolicyQualifierInfo[] qualifiers;

  /** Decodes; an invalid encoding gives IllegalArgumentException. */
  public PolicyInformation(ASN1Object obj) {
    try {
      decode(obj);
    } catch (CodingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new CodingException("Not a PolicyInformation: " + obj);
    policyIdentifier = (ObjectID) obj.getComponentAt(0);
    ASN1Object q = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    qualifiers = new PolicyQualifierInfo[q == null ? 0 : q.countComponents()];
    for (int i = 0; i < qualifiers.length; i++) qualifiers[i] = new PolicyQualifierInfo(q.getComponentAt(i));
  }

  public ObjectID getPolicyIdentifier() {
    return policyIdentifier;
  }

  public PolicyQualifierInfo[] getPolicyQualifiers() {
    return qualifiers;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(policyIdentifier);
    if (qualifiers.length > 0) {
      SEQUENCE q = new SEQUENCE();
      for (PolicyQualifierInfo p : qualifiers) q.addComponent(p.toASN1Object());
      seq.addComponent(q);
    }
    return seq;
  }

  public String toString() {
    return policyIdentifier.getNameAndID();
  }
}
