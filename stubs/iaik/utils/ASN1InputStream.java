// Stand-in for IAIK's iaik.utils.ASN1InputStream: called members only, written from the callers.
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Gives DER bytes whether the input is binary DER or Base64/PEM text. */
public class ASN1InputStream extends FilterInputStream {
  public ASN1InputStream(InputStream in) throws IOException {
    super(open(in));
  }

  private static InputStream open(InputStream in) throws IOException {
    PushbackInputStream p = new PushbackInputStream(in, 1);
    int b = p.read();
    if (b < 0) return p;
    p.unread(b);
    if ((b & 0x1f) == 0x10 && (b & 0x20) != 0) return p; // a constructed SEQUENCE: binary DER
    return new ByteArrayInputStream(Base64InputStream.decodeText(p));
  }
}
