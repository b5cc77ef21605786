// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.wrapper.PKCS11Exception: called members only; carries the
// return value of a failed call into the JDK's sun.security.pkcs11.wrapper.PKCS11.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {
  private final long errorCode;

  public PKCS11Exception(long errorCode) {
    // The JDK's exception names the code (e.g. "CKR_PIN_INCORRECT").
    super(new sun.security.pkcs11.wrapper.PKCS11Exception(errorCode, null).getMessage());
    this.errorCode = errorCode;
  }

  public PKCS11Exception(sun.security.pkcs11.wrapper.PKCS11Exception e) {
    super(e.getMessage(), e);
    this.errorCode = e.getErrorCode();
  }

  public long getErrorCode() {
    return errorCode;
  }
}
