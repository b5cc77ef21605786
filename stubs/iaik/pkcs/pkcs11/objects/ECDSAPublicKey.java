// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.ECDSAPublicKey: called members only; a CKK_EC public key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class ECDSAPublicKey extends PublicKey {
  public ECDSAPublicKey() {
    getKeyType().setLongValue(CKK_EC);
    add(new ByteArrayAttribute(CKA_EC_PARAMS));
  }

  public ByteArrayAttribute getEcdsaParams() { return attr(CKA_EC_PARAMS); }
}
