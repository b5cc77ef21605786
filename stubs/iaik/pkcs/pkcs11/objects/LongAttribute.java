// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.LongAttribute: called members only; a CK_ULONG attribute.
package iaik.pkcs.pkcs11.objects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LongAttribute extends Attribute {
  public LongAttribute(Long type) {
    super(type);
  }

  public Long getLongValue() {
    return (Long) value;
  }

  public void setLongValue(Long value) {
    set(value);
  }

  void setFromToken(java.lang.Object v) {
    if (v instanceof byte[]) {
      byte[] b = (byte[]) v;
      v = b.length == 8 ? ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).getLong()
          : b.length == 4 ? (long) ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).getInt() : null;
    }
    set((Long) v);
  }
}
