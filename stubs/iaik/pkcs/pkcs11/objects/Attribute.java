// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.Attribute: called members only; one CKA_* attribute of
// an object or template, exchanged with the token as the JDK's CK_ATTRIBUTE.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public abstract class Attribute implements Cloneable {
  public static final Long TOKEN = PKCS11Constants.CKA_TOKEN;
  public static final Long LABEL = PKCS11Constants.CKA_LABEL;
  public static final Long VALUE = PKCS11Constants.CKA_VALUE;
  public static final Long ID = PKCS11Constants.CKA_ID;
  public static final Long VALUE_LEN = PKCS11Constants.CKA_VALUE_LEN;

  protected final long type;
  protected java.lang.Object value;
  private boolean present;
  private boolean sensitive;

  protected Attribute(Long type) {
    this.type = type;
  }

  public boolean isPresent() {
    return present;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  public boolean isSensitive() {
    return sensitive;
  }

  void setSensitive(boolean sensitive) {
    this.sensitive = sensitive;
  }

  protected void set(java.lang.Object value) {
    this.value = value;
    present = value != null;
  }

  /** Takes the value the JDK read from the token (its pValue, typed by attribute). */
  abstract void setFromToken(java.lang.Object pValue);

  Attribute copy() {
    try {
      return (Attribute) clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  CK_ATTRIBUTE toCkAttribute() {
    return new CK_ATTRIBUTE(type, value);
  }

  public String toString() {
    return "CKA 0x" + Long.toHexString(type) + (sensitive ? " <sensitive>" : present ? " = " + valueString() : " <not present>");
  }

  String valueString() {
    return String.valueOf(value);
  }
}
