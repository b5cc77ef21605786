// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.TokenException: called members only; unchecked, as the
// callers need (DefaultLoginManager calls Session.logout and Token.getTokenInfo without catching or declaring it).
package iaik.pkcs.pkcs11;

public class TokenException extends RuntimeException {
  public TokenException(String message) {
    super(message);
  }

  public TokenException(Exception encapsulated) {
    super(encapsulated);
  }

  public TokenException(String message, Exception encapsulated) {
    super(message, encapsulated);
  }

  public Exception getEncapsulatedException() {
    return getCause() instanceof Exception ? (Exception) getCause() : null;
  }
}
