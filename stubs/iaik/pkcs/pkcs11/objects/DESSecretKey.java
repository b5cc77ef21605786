// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.DESSecretKey: called members only; a CKK_DES secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class DESSecretKey extends SecretKey {
  public DESSecretKey() {
    super(PKCS11Constants.CKK_DES, false);
  }
}
