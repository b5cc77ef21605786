// Stand-in for IAIK's iaik.pkcs.PKCSException: called members only, written from the callers.
package iaik.pkcs;

public class PKCSException extends Exception {
  public PKCSException(String msg) {
    super(msg);
  }
}
