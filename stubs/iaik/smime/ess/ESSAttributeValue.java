// Stand-in for IAIK's iaik.smime.ess.ESSAttributeValue: called members only; the base of the ESS attribute values
// (equality by type and DER encoding, as AttributeValue).
package iaik.smime.ess;

public abstract class ESSAttributeValue extends iaik.asn1.structures.AttributeValue {
  public ESSAttributeValue() {
  }
}
