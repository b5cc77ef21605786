// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.BlowfishSecretKey: called members only; a CKK_BLOWFISH secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class BlowfishSecretKey extends SecretKey {
  public BlowfishSecretKey() {
    super(PKCS11Constants.CKK_BLOWFISH, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
