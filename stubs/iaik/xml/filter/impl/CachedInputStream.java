// Stand-in for IAIK's iaik.xml.filter.impl.CachedInputStream: called members only, written from the callers; an
// input stream whose bytes stay available afterwards (the canonicalized SignedInfo / reference input).
package iaik.xml.filter.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class CachedInputStream extends ByteArrayInputStream {
  public CachedInputStream(InputStream in) {
    super(readAll(in));
  }

  private static byte[] readAll(InputStream in) {
    try (InputStream i = in) {
      return i.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public byte[] getCachedBytes() {
    return buf.clone();
  }
}
