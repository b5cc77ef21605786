// Stand-in for IAIK's iaik.utils.Base64OutputStream: called members only, written from the callers.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/** Base64-encodes what is written; flush() writes out everything written so far, padded. */
public class Base64OutputStream extends FilterOutputStream {
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private final Base64.Encoder encoder;

  /** Lines of 64 characters ended by CRLF. */
  public Base64OutputStream(OutputStream out) {
    this(out, new byte[] {'\r', '\n'});
  }

  /** lineSeparator: written after each 64-character line; empty for one line. */
  public Base64OutputStream(OutputStream out, byte[] lineSeparator) {
    super(out);
    encoder = lineSeparator.length == 0 ? Base64.getEncoder() : Base64.getMimeEncoder(64, lineSeparator);
  }

  public void write(int b) {
    pending.write(b);
  }

  public void write(byte[] b, int off, int len) {
    pending.write(b, off, len);
  }

  public void flush() throws IOException {
    if (pending.size() > 0) {
      out.write(encoder.encode(pending.toByteArray()));
      pending.reset();
    }
    out.flush();
  }

  public void close() throws IOException {
    flush();
    out.close();
  }
}
