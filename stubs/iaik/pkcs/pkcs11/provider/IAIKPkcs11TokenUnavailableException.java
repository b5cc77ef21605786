// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11TokenUnavailableException: called members only, written from the callers; the token is gone.
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11TokenUnavailableException extends IAIKPkcs11Exception {
  public IAIKPkcs11TokenUnavailableException(String message) {
    super(message);
  }
}
