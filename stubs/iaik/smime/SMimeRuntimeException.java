// Stand-in for IAIK's iaik.smime.SMimeRuntimeException: called members only, written from the callers.
package iaik.smime;

public class SMimeRuntimeException extends RuntimeException {
  public SMimeRuntimeException(String msg) {
    super(msg);
  }

  public SMimeRuntimeException(String msg, javax.mail.MessagingException cause) {
    super(msg, cause);
  }
}
