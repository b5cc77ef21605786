// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.X509AttributeCertificate: called members only; a CKC_X_509_ATTR_CERT certificate.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class X509AttributeCertificate extends Certificate {
  public X509AttributeCertificate() {
    super(CKC_X_509_ATTR_CERT);
    add(new ByteArrayAttribute(CKA_OWNER));
    add(new ByteArrayAttribute(CKA_AC_ISSUER));
    add(new ByteArrayAttribute(CKA_SERIAL_NUMBER));
    add(new ByteArrayAttribute(CKA_ATTR_TYPES));
    add(new ByteArrayAttribute(CKA_VALUE));
  }

  public ByteArrayAttribute getOwner() { return attr(CKA_OWNER); }
  public ByteArrayAttribute getAcIssuer() { return attr(CKA_AC_ISSUER); }
  public ByteArrayAttribute getSerialNumber() { return attr(CKA_SERIAL_NUMBER); }
  public ByteArrayAttribute getAttrTypes() { return attr(CKA_ATTR_TYPES); }
  public ByteArrayAttribute getValue() { return attr(CKA_VALUE); }
}
