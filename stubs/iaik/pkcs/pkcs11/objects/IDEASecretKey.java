// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.IDEASecretKey: called members only; a CKK_IDEA secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class IDEASecretKey extends SecretKey {
  public IDEASecretKey() {
    super(PKCS11Constants.CKK_IDEA, false);
  }
}
