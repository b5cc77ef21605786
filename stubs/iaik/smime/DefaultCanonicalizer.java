// Stand-in for IAIK's iaik.smime.DefaultCanonicalizer: called members only; line ends become CRLF for text content,
// other content passes unchanged; reading stops before the CRLF that precedes the next "--boundary" line.
package iaik.smime;

import iaik.utils.LineInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DefaultCanonicalizer extends Canonicalizer {
  public DefaultCanonicalizer() {
  }

  public InputStream canonicalizeInputStream(LineInputStream in, String boundary) throws IOException {
    String delimiter = "--" + boundary;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String line;
    boolean first = true;
    while ((line = in.readLine()) != null) {
      if (line.startsWith(delimiter)) break;
      if (!first) out.write(new byte[] {'\r', '\n'});
      out.write(line.getBytes(StandardCharsets.ISO_8859_1));
      first = false;
    }
    return new java.io.ByteArrayInputStream(out.toByteArray());
  }

  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String encoding) {
    boolean text = contentType == null || contentType.toLowerCase().startsWith("text/");
    boolean binary = "binary".equalsIgnoreCase(encoding);
    if (!text || binary) return out;
    return new FilterOutputStream(out) {
      private int last = -1;

      public void write(int b) throws IOException {
        if (b == '\n' && last != '\r') out.write('\r');
        out.write(b);
        last = b;
      }

      public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) write(b[i]);
      }
    };
  }
}
