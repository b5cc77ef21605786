// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.DHPrivateKey: called members only; a CKK_DH private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class DHPrivateKey extends PrivateKey {
  public DHPrivateKey() {
    getKeyType().setLongValue(CKK_DH);
    add(new ByteArrayAttribute(CKA_PRIME));
    add(new ByteArrayAttribute(CKA_BASE));
    add(new ByteArrayAttribute(CKA_VALUE));
    add(new LongAttribute(CKA_VALUE_BITS));
  }

  public ByteArrayAttribute getPrime() { return attr(CKA_PRIME); }
  public ByteArrayAttribute getBase() { return attr(CKA_BASE); }
  public ByteArrayAttribute getValue() { return attr(CKA_VALUE); }
  public LongAttribute getValueBits() { return attr(CKA_VALUE_BITS); }
}
