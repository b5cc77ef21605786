// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.parameters.RC2Parameters: called members only; CK_RC2_PARAMS,
// the effective key bits as a CK_ULONG (a Long for the JDK's CK_MECHANISM).
package iaik.pkcs.pkcs11.parameters;

public class RC2Parameters implements Parameters {
  private final long effectiveBits;

  public RC2Parameters(int effectiveBits) {
    this.effectiveBits = effectiveBits;
  }

  public Object getPKCS11ParamsObject() {
    return Long.valueOf(effectiveBits);
  }
}
