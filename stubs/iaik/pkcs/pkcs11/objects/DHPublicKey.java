// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.DHPublicKey: called members only; a CKK_DH public key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class DHPublicKey extends PublicKey {
  public DHPublicKey() {
    getKeyType().setLongValue(CKK_DH);
    add(new ByteArrayAttribute(CKA_PRIME));
    add(new ByteArrayAttribute(CKA_BASE));
    add(new ByteArrayAttribute(CKA_VALUE));
  }

  public ByteArrayAttribute getPrime() { return attr(CKA_PRIME); }
  public ByteArrayAttribute getBase() { return attr(CKA_BASE); }
  public ByteArrayAttribute getValue() { return attr(CKA_VALUE); }
}
