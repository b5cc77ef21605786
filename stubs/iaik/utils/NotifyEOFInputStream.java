// Stand-in for IAIK's iaik.utils.NotifyEOFInputStream: called members only, written from the callers.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Tells its listeners (once) when the wrapped stream reaches its end. */
public class NotifyEOFInputStream extends FilterInputStream {
  private final List<EOFListener> listeners = new ArrayList<>();
  private boolean notified;

  public NotifyEOFInputStream(InputStream in) {
    super(in);
  }

  public void addEOFListener(EOFListener l) {
    listeners.add(l);
  }

  private int eof(int n) throws IOException {
    if (n < 0 && !notified) {
      notified = true;
      for (EOFListener l : listeners) l.notifyEOF();
    }
    return n;
  }

  public int read() throws IOException {
    return eof(in.read());
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return eof(in.read(b, off, len));
  }
}
