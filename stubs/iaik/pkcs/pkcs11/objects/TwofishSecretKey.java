// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.TwofishSecretKey: called members only; a CKK_TWOFISH secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class TwofishSecretKey extends SecretKey {
  public TwofishSecretKey() {
    super(PKCS11Constants.CKK_TWOFISH, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
