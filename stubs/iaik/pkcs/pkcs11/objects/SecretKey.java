// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.SecretKey: called members only; CKO_SECRET_KEY.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class SecretKey extends Key {
  public SecretKey() {
    super(CKO_SECRET_KEY);
    add(new BooleanAttribute(CKA_SENSITIVE));
    add(new BooleanAttribute(CKA_ALWAYS_SENSITIVE));
    add(new BooleanAttribute(CKA_NEVER_EXTRACTABLE));
    add(new ByteArrayAttribute(CKA_VALUE));
  }

  /** A key of the given type; hasValueLen for the types that have CKA_VALUE_LEN. */
  protected SecretKey(long keyType, boolean hasValueLen) {
    this();
    getKeyType().setLongValue(keyType);
    if (hasValueLen) {
      add(new LongAttribute(CKA_VALUE_LEN));
    }
  }

  public BooleanAttribute getSensitive() { return attr(CKA_SENSITIVE); }
  public BooleanAttribute getAlwaysSensitive() { return attr(CKA_ALWAYS_SENSITIVE); }
  public BooleanAttribute getNeverExtractable() { return attr(CKA_NEVER_EXTRACTABLE); }
  public ByteArrayAttribute getValue() { return attr(CKA_VALUE); }
}
