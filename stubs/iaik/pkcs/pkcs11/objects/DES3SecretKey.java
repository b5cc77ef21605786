// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.DES3SecretKey: called members only; a CKK_DES3 secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class DES3SecretKey extends SecretKey {
  public DES3SecretKey() {
    super(PKCS11Constants.CKK_DES3, false);
  }
}
