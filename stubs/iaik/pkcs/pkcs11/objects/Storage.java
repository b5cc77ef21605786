// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.Storage: called members only; an object with the
// storage attributes CKA_TOKEN, CKA_PRIVATE and CKA_LABEL.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class Storage extends Object {
  protected Storage(long objectClass) {
    super(objectClass);
    add(new BooleanAttribute(CKA_TOKEN));
    add(new BooleanAttribute(CKA_PRIVATE));
    add(new CharArrayAttribute(CKA_LABEL));
  }

  public BooleanAttribute getToken() {
    return attr(CKA_TOKEN);
  }

  public BooleanAttribute getPrivate() {
    return attr(CKA_PRIVATE);
  }

  public CharArrayAttribute getLabel() {
    return attr(CKA_LABEL);
  }
}
