// Stand-in for IAIK's iaik.x509.X509ExtensionInitException: called members only, written from the callers.
package iaik.x509;

/** An extension present in a certificate or CRL that cannot be decoded. */
public class X509ExtensionInitException extends X509ExtensionException {
  private final boolean critical;

  public X509ExtensionInitException(String msg, boolean critical) {
    super(msg);
    this.critical = critical;
  }

  public boolean isCriticalExtension() {
    return critical;
  }
}
