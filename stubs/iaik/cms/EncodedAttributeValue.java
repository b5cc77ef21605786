// Stand-in for IAIK's iaik.cms.EncodedAttributeValue: called members only, written from the callers (CMSAttribute).
// Wraps an AttributeValue together with a cached encoding (set to null to drop it).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class EncodedAttributeValue extends AttributeValue {
  private final AttributeValue value;
  private byte[] encoded;

  public EncodedAttributeValue(AttributeValue value) {
    this.value = value;
  }

  public AttributeValue getValue() {
    return value;
  }

  public void setEncoded(byte[] encoded) {
    this.encoded = encoded;
  }

  public ObjectID getAttributeType() {
    return value.getAttributeType();
  }

  public void decode(ASN1Object obj) throws CodingException {
    value.decode(obj);
    encoded = null;
  }

  public ASN1Object toASN1Object() throws CodingException {
    return encoded != null ? DerCoder.decode(encoded) : value.toASN1Object();
  }
}
