// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.PrivateKey: called members only; CKO_PRIVATE_KEY.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * Unlike IAIK's PrivateKey, this stub holds no CKA_SUBJECT attribute, so getInstance never reads
 * one.
 */
public class PrivateKey extends Key {
  public PrivateKey() {
    super(CKO_PRIVATE_KEY);
    add(new BooleanAttribute(CKA_SENSITIVE));
    add(new BooleanAttribute(CKA_DECRYPT));
    add(new BooleanAttribute(CKA_SIGN));
    add(new BooleanAttribute(CKA_SIGN_RECOVER));
    add(new BooleanAttribute(CKA_UNWRAP));
    add(new BooleanAttribute(CKA_EXTRACTABLE));
    add(new BooleanAttribute(CKA_ALWAYS_SENSITIVE));
    add(new BooleanAttribute(CKA_NEVER_EXTRACTABLE));
    add(new LongAttribute(CKA_AUTH_PIN_FLAGS));
  }

  public BooleanAttribute getSensitive() { return attr(CKA_SENSITIVE); }
  public BooleanAttribute getDecrypt() { return attr(CKA_DECRYPT); }
  public BooleanAttribute getSign() { return attr(CKA_SIGN); }
  public BooleanAttribute getSignRecover() { return attr(CKA_SIGN_RECOVER); }
  public BooleanAttribute getUnwrap() { return attr(CKA_UNWRAP); }
  public BooleanAttribute getExtractable() { return attr(CKA_EXTRACTABLE); }
  public BooleanAttribute getAlwaysSensitive() { return attr(CKA_ALWAYS_SENSITIVE); }
  public BooleanAttribute getNeverExtractable() { return attr(CKA_NEVER_EXTRACTABLE); }
  public LongAttribute getAuthPinFlags() { return attr(CKA_AUTH_PIN_FLAGS); }
}
