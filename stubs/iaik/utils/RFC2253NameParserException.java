// Stand-in for IAIK's iaik.utils.RFC2253NameParserException: called members only, written from the callers.
package iaik.utils;

public class RFC2253NameParserException extends Exception {
  public RFC2253NameParserException(String msg) {
    super(msg);
  }
}
