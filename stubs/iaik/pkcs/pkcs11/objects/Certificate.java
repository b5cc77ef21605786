// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.objects.Certificate: called members only; CKO_CERTIFICATE.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class Certificate extends Storage {
  protected Certificate(long certificateType) {
    super(CKO_CERTIFICATE);
    add(new LongAttribute(CKA_CERTIFICATE_TYPE)).setLongValue(certificateType);
  }
}
