// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.CAST128SecretKey: called members only; a CKK_CAST128 secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class CAST128SecretKey extends SecretKey {
  public CAST128SecretKey() {
    super(PKCS11Constants.CKK_CAST128, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
