// Stand-in for IAIK's iaik.smime.BufferedLineInputStream: called members only; a buffered stream read byte- or line-wise.
package iaik.smime;

import iaik.utils.LineInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufferedLineInputStream extends LineInputStream {
  private final InputStream in;

  public BufferedLineInputStream(InputStream in, int bufferSize) {
    this.in = new BufferedInputStream(in, Math.max(bufferSize, 1));
  }

  public int read() throws IOException {
    return in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  public void close() throws IOException {
    in.close();
  }
}
