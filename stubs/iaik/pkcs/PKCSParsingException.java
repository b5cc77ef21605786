// Stand-in for IAIK's iaik.pkcs.PKCSParsingException: called members only, written from the callers.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {
  public PKCSParsingException(String msg) {
    super(msg);
  }
}
