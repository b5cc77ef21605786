// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.DSAPrivateKey: called members only; a CKK_DSA private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class DSAPrivateKey extends PrivateKey {
  public DSAPrivateKey() {
    getKeyType().setLongValue(CKK_DSA);
    add(new ByteArrayAttribute(CKA_PRIME));
    add(new ByteArrayAttribute(CKA_SUBPRIME));
    add(new ByteArrayAttribute(CKA_BASE));
  }

  public ByteArrayAttribute getPrime() { return attr(CKA_PRIME); }
  public ByteArrayAttribute getSubprime() { return attr(CKA_SUBPRIME); }
  public ByteArrayAttribute getBase() { return attr(CKA_BASE); }
}
