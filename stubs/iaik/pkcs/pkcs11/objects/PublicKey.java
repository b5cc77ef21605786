// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.PublicKey: called members only; CKO_PUBLIC_KEY.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * Unlike IAIK's PublicKey, this stub holds no CKA_SUBJECT attribute.
 */
public class PublicKey extends Key {
  public PublicKey() {
    super(CKO_PUBLIC_KEY);
    add(new BooleanAttribute(CKA_ENCRYPT));
    add(new BooleanAttribute(CKA_VERIFY));
    add(new BooleanAttribute(CKA_VERIFY_RECOVER));
    add(new BooleanAttribute(CKA_WRAP));
  }

  public BooleanAttribute getEncrypt() { return attr(CKA_ENCRYPT); }
  public BooleanAttribute getVerify() { return attr(CKA_VERIFY); }
  public BooleanAttribute getVerifyRecover() { return attr(CKA_VERIFY_RECOVER); }
  public BooleanAttribute getWrap() { return attr(CKA_WRAP); }
}
