// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate: called members only; a CKC_X_509 certificate.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * Unlike IAIK's class, this stub holds no CKA_URL or public-key hash attributes.
 */
public class X509PublicKeyCertificate extends Certificate {
  public X509PublicKeyCertificate() {
    super(CKC_X_509);
    add(new ByteArrayAttribute(CKA_SUBJECT));
    add(new ByteArrayAttribute(CKA_ID));
    add(new ByteArrayAttribute(CKA_ISSUER));
    add(new ByteArrayAttribute(CKA_SERIAL_NUMBER));
    add(new ByteArrayAttribute(CKA_VALUE));
  }

  public ByteArrayAttribute getSubject() { return attr(CKA_SUBJECT); }
  public ByteArrayAttribute getId() { return attr(CKA_ID); }
  public ByteArrayAttribute getIssuer() { return attr(CKA_ISSUER); }
  public ByteArrayAttribute getSerialNumber() { return attr(CKA_SERIAL_NUMBER); }
  public ByteArrayAttribute getValue() { return attr(CKA_VALUE); }
}
