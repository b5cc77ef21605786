// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.NonExtractableComponentException: called members only, written from the
// callers; an unchecked failure for a key part the token keeps secret.
package iaik.pkcs.pkcs11.provider;

public class NonExtractableComponentException extends IAIKPkcs11Exception {
  public NonExtractableComponentException(String message) {
    super(message);
  }
}
