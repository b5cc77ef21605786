// Stand-in for IAIK's iaik.utils.LineInputStream: called members only, written from the callers.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** An input stream that can also be read line by line. */
public abstract class LineInputStream extends InputStream {
  protected LineInputStream() {
  }

  /** The next line without its CR/LF, or null at the end. */
  public String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = read()) >= 0 && b != '\n') line.write(b);
    if (b < 0 && line.size() == 0) return null;
    String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }
}
