// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.RC5SecretKey: called members only; a CKK_RC5 secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class RC5SecretKey extends SecretKey {
  public RC5SecretKey() {
    super(PKCS11Constants.CKK_RC5, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
