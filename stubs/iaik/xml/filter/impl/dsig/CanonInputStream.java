// Stand-in for IAIK's iaik.xml.filter.impl.dsig.CanonInputStream: called members only, written from the callers;
// the output of a Canonicalizer read as a stream.
package iaik.xml.filter.impl.dsig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CanonInputStream extends InputStream {
  private final Canonicalizer canonicalizer_;
  private ByteArrayInputStream chunk_ = new ByteArrayInputStream(new byte[0]);

  public CanonInputStream(Canonicalizer canonicalizer) {
    canonicalizer_ = canonicalizer;
  }

  private boolean fill() {
    while (chunk_.available() == 0) {
      byte[] next = canonicalizer_.processNextNode();
      if (next == null) return false;
      chunk_ = new ByteArrayInputStream(next);
    }
    return true;
  }

  public int read() throws IOException {
    return fill() ? chunk_.read() : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) return 0;
    return fill() ? chunk_.read(b, off, len) : -1;
  }
}
