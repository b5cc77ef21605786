// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.AESSecretKey: called members only; a CKK_AES secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class AESSecretKey extends SecretKey {
  public AESSecretKey() {
    super(PKCS11Constants.CKK_AES, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
