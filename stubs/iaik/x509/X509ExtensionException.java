// Stand-in for IAIK's iaik.x509.X509ExtensionException: called members only, written from the callers.
package iaik.x509;

public class X509ExtensionException extends java.security.GeneralSecurityException {
  public X509ExtensionException(String msg) {
    super(msg);
  }
}
