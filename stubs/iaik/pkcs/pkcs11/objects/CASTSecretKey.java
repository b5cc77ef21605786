// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.CASTSecretKey: called members only; a CKK_CAST secret key.
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class CASTSecretKey extends SecretKey {
  public CASTSecretKey() {
    super(PKCS11Constants.CKK_CAST, true);
  }

  public LongAttribute getValueLen() {
    return attr(PKCS11Constants.CKA_VALUE_LEN);
  }
}
