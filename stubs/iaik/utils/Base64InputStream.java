// Stand-in for IAIK's iaik.utils.Base64InputStream: called members only, written from the callers.
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Decodes Base64 text (PEM header/footer lines and whitespace skipped). */
public class Base64InputStream extends FilterInputStream {
  private InputStream decoded;

  public Base64InputStream(InputStream in, boolean skipPemLines) {
    super(in);
  }

  static byte[] decodeText(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (String line : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).split("\\r?\\n|\\r")) {
      if (!line.startsWith("-----")) sb.append(line.replaceAll("[^A-Za-z0-9+/=]", ""));
    }
    try {
      return Base64.getDecoder().decode(sb.toString());
    } catch (IllegalArgumentException e) {
      throw new Base64Exception("Invalid Base64: " + e.getMessage());
    }
  }

  private InputStream decoded() throws IOException {
    if (decoded == null) decoded = new ByteArrayInputStream(decodeText(in));
    return decoded;
  }

  public int read() throws IOException {
    return decoded().read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return decoded().read(b, off, len);
  }

  public int available() throws IOException {
    return decoded().available();
  }
}
