// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.CAST3SecretKey: called members only; a CKK_CAST3 secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class CAST3SecretKey extends SecretKey {
  public CAST3SecretKey() {
    super(PKCS11Constants.CKK_CAST3, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
