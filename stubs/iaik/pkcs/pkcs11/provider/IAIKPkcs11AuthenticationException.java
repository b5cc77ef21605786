// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException: called members only, written from the callers; a failed token login.
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {
  public IAIKPkcs11AuthenticationException(String message) {
    super(message);
  }
}
