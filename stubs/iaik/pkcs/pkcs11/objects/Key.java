// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.Key: called members only; the common key attributes.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * Unlike IAIK's Key, this stub holds no CKA_START_DATE or CKA_END_DATE attribute.
 */
public class Key extends Storage {
  protected Key(long objectClass) {
    super(objectClass);
    add(new LongAttribute(CKA_KEY_TYPE));
    add(new ByteArrayAttribute(CKA_ID));
    add(new BooleanAttribute(CKA_DERIVE));
    add(new BooleanAttribute(CKA_LOCAL));
    add(new LongAttribute(CKA_KEY_GEN_MECHANISM));
  }

  public LongAttribute getKeyType() {
    return attr(CKA_KEY_TYPE);
  }

  public ByteArrayAttribute getId() {
    return attr(CKA_ID);
  }

  public BooleanAttribute getDerive() {
    return attr(CKA_DERIVE);
  }

  public BooleanAttribute getLocal() {
    return attr(CKA_LOCAL);
  }

  public LongAttribute getKeyGenMechanism() {
    return attr(CKA_KEY_GEN_MECHANISM);
  }
}
