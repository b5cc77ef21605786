// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.RC4SecretKey: called members only; a CKK_RC4 secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class RC4SecretKey extends SecretKey {
  public RC4SecretKey() {
    super(PKCS11Constants.CKK_RC4, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
