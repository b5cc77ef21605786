// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.DES2SecretKey: called members only; a CKK_DES2 secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class DES2SecretKey extends SecretKey {
  public DES2SecretKey() {
    super(PKCS11Constants.CKK_DES2, false);
  }
}
