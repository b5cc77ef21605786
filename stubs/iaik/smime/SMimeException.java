// Stand-in for IAIK's iaik.smime.SMimeException: called members only, written from the callers.
package iaik.smime;

public class SMimeException extends Exception {
  public SMimeException(String msg) {
    super(msg);
  }
}
