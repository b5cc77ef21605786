// Stand-in for IAIK's iaik.utils.SmtpException: called members only, written from the callers.
package iaik.utils;

public class SmtpException extends java.io.IOException {
  public SmtpException(String msg) {
    super(msg);
  }
}
