// Stand-in for IAIK's iaik.cms.EncodingTrackingStream: called members only, written from the callers (CMSVersion).
// An InputStream that records the bytes read through it, so an element's original encoding can be kept.
package iaik.cms;

import iaik.asn1.DerInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class EncodingTrackingStream extends FilterInputStream {
  private final ByteArrayOutputStream recorded;
  private DerInputStream der;

  public EncodingTrackingStream(InputStream in, int initialSize) {
    super(in);
    recorded = new ByteArrayOutputStream(Math.max(initialSize, 16));
  }

  public int read() throws IOException {
    int b = super.read();
    if (b >= 0) recorded.write(b);
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    if (n > 0) recorded.write(b, off, n);
    return n;
  }

  public synchronized DerInputStream getDerInputStream() {
    if (der == null) der = new DerInputStream(this);
    return der;
  }

  /** The number of bytes read so far. */
  public int getOffset() {
    return recorded.size();
  }

  /** The bytes read from the given offset on. */
  public byte[] getRecordedBytes(int offset) {
    byte[] all = recorded.toByteArray();
    return Arrays.copyOfRange(all, offset, all.length);
  }
}
