// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception: called members only, written from the callers; an unchecked provider failure.
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11Exception extends RuntimeException {
  public IAIKPkcs11Exception(String message) {
    super(message);
  }
}
