// Stand-in for IAIK's iaik.utils.Base64Exception: called members only, written from the callers.
package iaik.utils;

public class Base64Exception extends java.io.IOException {
  public Base64Exception(String msg) {
    super(msg);
  }
}
