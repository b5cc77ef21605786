// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException: called members only, written from the callers; a login the user cancelled.
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11AuthenticationCanceledException extends IAIKPkcs11AuthenticationException {
  public IAIKPkcs11AuthenticationCanceledException(String message) {
    super(message);
  }
}
