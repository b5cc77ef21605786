// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.ByteArrayAttribute: called members only; a byte-array attribute.
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {
  public ByteArrayAttribute(Long type) {
    super(type);
  }

  public byte[] getByteArrayValue() {
    return (byte[]) value;
  }

  public void setByteArrayValue(byte[] value) {
    set(value);
  }

  void setFromToken(java.lang.Object v) {
    set(v instanceof char[] ? new String((char[]) v).getBytes(java.nio.charset.StandardCharsets.UTF_8) : (byte[]) v);
  }

  String valueString() {
    return value == null ? "null" : new java.math.BigInteger(1, (byte[]) value).toString(16);
  }
}
