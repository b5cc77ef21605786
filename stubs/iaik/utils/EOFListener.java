// Stand-in for IAIK's iaik.utils.EOFListener: called members only, written from the callers.
package iaik.utils;

public interface EOFListener {
  void notifyEOF() throws java.io.IOException;
}
