// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.RC2SecretKey: called members only; a CKK_RC2 secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class RC2SecretKey extends SecretKey {
  public RC2SecretKey() {
    super(PKCS11Constants.CKK_RC2, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
