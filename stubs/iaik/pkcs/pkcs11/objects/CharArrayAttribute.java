// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.CharArrayAttribute: called members only; a UTF-8 text attribute.
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {
  public CharArrayAttribute(Long type) {
    super(type);
  }

  public char[] getCharArrayValue() {
    return (char[]) value;
  }

  public void setCharArrayValue(char[] value) {
    set(value);
  }

  void setFromToken(java.lang.Object v) {
    set(v instanceof byte[] ? new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8).toCharArray() : (char[]) v);
  }

  String valueString() {
    return value == null ? "null" : new String((char[]) value);
  }
}
