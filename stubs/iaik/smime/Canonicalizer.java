// Stand-in for IAIK's iaik.smime.Canonicalizer: called members only, written from the callers (SignedContent, SMimeBodyPart).
// Turns the content into its canonical form for signing (RFC 8551 3.1.1).
package iaik.smime;

import iaik.utils.LineInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Canonicalizer {
  public Canonicalizer() {
  }

  /** The part of a multipart/signed body up to the boundary, canonicalized. */
  public abstract InputStream canonicalizeInputStream(LineInputStream in, String boundary) throws IOException;

  /** A stream that canonicalizes what is written for the given content type and transfer encoding. */
  public abstract OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String encoding) throws IOException;
}
