// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.RSAPublicKey: called members only; a CKK_RSA public key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class RSAPublicKey extends PublicKey {
  public RSAPublicKey() {
    getKeyType().setLongValue(CKK_RSA);
    add(new ByteArrayAttribute(CKA_MODULUS));
    add(new LongAttribute(CKA_MODULUS_BITS));
    add(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));
  }

  public ByteArrayAttribute getModulus() { return attr(CKA_MODULUS); }
  public LongAttribute getModulusBits() { return attr(CKA_MODULUS_BITS); }
  public ByteArrayAttribute getPublicExponent() { return attr(CKA_PUBLIC_EXPONENT); }
}
