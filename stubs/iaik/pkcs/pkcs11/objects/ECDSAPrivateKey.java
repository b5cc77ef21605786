// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.ECDSAPrivateKey: called members only; a CKK_EC private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class ECDSAPrivateKey extends PrivateKey {
  public ECDSAPrivateKey() {
    getKeyType().setLongValue(CKK_EC);
    add(new ByteArrayAttribute(CKA_EC_PARAMS));
  }

  public ByteArrayAttribute getEcdsaParams() { return attr(CKA_EC_PARAMS); }
}
