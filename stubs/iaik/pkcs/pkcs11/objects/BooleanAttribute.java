// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.BooleanAttribute: called members only; a CK_BBOOL attribute.
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {
  public BooleanAttribute(Long type) {
    super(type);
  }

  public Boolean getBooleanValue() {
    return (Boolean) value;
  }

  public void setBooleanValue(Boolean value) {
    set(value);
  }

  void setFromToken(java.lang.Object v) {
    set(v instanceof byte[] ? Boolean.valueOf(((byte[]) v).length > 0 && ((byte[]) v)[0] != 0) : (Boolean) v);
  }
}
