// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.GenericSecretKey: called members only; a CKK_GENERIC_SECRET secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class GenericSecretKey extends SecretKey {
  public GenericSecretKey() {
    super(PKCS11Constants.CKK_GENERIC_SECRET, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
