// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.RSAPrivateKey: called members only; a CKK_RSA private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class RSAPrivateKey extends PrivateKey {
  public RSAPrivateKey() {
    getKeyType().setLongValue(CKK_RSA);
    add(new ByteArrayAttribute(CKA_MODULUS));
  }

  public ByteArrayAttribute getModulus() { return attr(CKA_MODULUS); }
}
