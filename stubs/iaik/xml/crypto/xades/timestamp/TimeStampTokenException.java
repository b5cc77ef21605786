// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampTokenException: called members only, written from the
// callers; a time-stamp token that cannot be made, read or verified.
package iaik.xml.crypto.xades.timestamp;

public class TimeStampTokenException extends Exception {
  public TimeStampTokenException(String message) {
    super(message);
  }

  public TimeStampTokenException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
