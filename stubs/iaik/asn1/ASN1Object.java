// Stand-in for IAIK's iaik.asn1.ASN1Object: called members only, written from the callers; encoding hands on to Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public abstract class ASN1Object {
  protected ASN asnType;
  protected Object value;
  protected boolean indefiniteLength;

  protected ASN1Object() {
  }

  public ASN getAsnType() {
    return asnType;
  }

  public boolean isA(ASN type) {
    return asnType.equals(type);
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public void setIndefiniteLength(boolean indefiniteLength) {
    this.indefiniteLength = indefiniteLength;
  }

  public void addComponent(ASN1Object component) {
    throw new UnsupportedOperationException(asnType + " is not constructed");
  }

  public int countComponents() {
    return 0;
  }

  public ASN1Object getComponentAt(int index) {
    throw new UnsupportedOperationException(asnType + " is not constructed");
  }

  /** This object as a Bouncy Castle primitive (the DER encoder's input). */
  abstract ASN1Primitive toBC();

  public String toString() {
    return asnType.getName() + " " + value;
  }
}
