// Stand-in for IAIK's iaik.utils.InternalErrorException: called members only, written from the callers.
package iaik.utils;

public class InternalErrorException extends RuntimeException {
  public InternalErrorException(Throwable cause) {
    super(cause);
  }

  public InternalErrorException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
