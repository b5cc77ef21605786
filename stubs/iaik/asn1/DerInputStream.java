// Stand-in for IAIK's iaik.asn1.DerInputStream: called members only, written from the callers.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;

/** Reads DER/BER objects one by one from a stream. */
public class DerInputStream extends FilterInputStream {
  public DerInputStream(InputStream in) {
    super(new PushbackInputStream(in, 4));
  }

  private int peek() throws IOException {
    int b = in.read();
    if (b >= 0) ((PushbackInputStream) in).unread(b);
    return b;
  }

  /** The next tag number, or -1 at the end of the stream. */
  public int nextTag() throws IOException {
    int b = peek();
    return b < 0 ? -1 : b & 0x1f;
  }

  public boolean nextIsContextSpecific() throws IOException {
    int b = peek();
    return b >= 0 && (b & 0xc0) == 0x80;
  }

  /** Reads a context-specific tag, leaving its content to be read as the universal type implicitTag; returns the tag number. */
  public int readContextSpecific(int implicitTag) throws IOException {
    int b = in.read();
    if (b < 0 || (b & 0xc0) != 0x80) throw new DerInputException("Not context specific: " + b);
    ((PushbackInputStream) in).unread((b & 0x20) | implicitTag);
    return b & 0x1f;
  }

  /** Consumes an end-of-contents marker if one follows. */
  public void readEOC() throws IOException {
    if (peek() == 0) {
      in.read();
      in.read();
    }
  }

  public BigInteger readInteger() throws DerInputException {
    try {
      return (BigInteger) readAs(ASN.INTEGER).getValue();
    } catch (DerInputException e) {
      throw e;
    } catch (IOException e) {
      throw new DerInputException(String.valueOf(e.getMessage()));
    }
  }

  public ObjectID readObjectID() throws IOException {
    return (ObjectID) readAs(ASN.ObjectID);
  }

  public DerInputStream readSequence() throws IOException {
    return readContent(0x30);
  }

  public DerInputStream readSet() throws IOException {
    return readContent(0x31);
  }

  private ASN1Object readAs(ASN type) throws IOException {
    try {
      ASN1Object o = DerCoder.decode(readTLV(in));
      if (!o.isA(type)) throw new DerInputException("Expected " + type + " but found " + o.getAsnType());
      return o;
    } catch (CodingException e) {
      throw new DerInputException(e.getMessage());
    }
  }

  private DerInputStream readContent(int tag) throws IOException {
    int b = in.read();
    if (b != tag) throw new DerInputException("Expected tag " + tag + " but found " + b);
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    int len = readLength(in);
    if (len >= 0) {
      content.write(readFully(in, len));
    } else {
      for (byte[] t; (t = readTLV(in)).length != 2 || t[0] != 0; ) content.write(t);
    }
    return new DerInputStream(new ByteArrayInputStream(content.toByteArray()));
  }

  private static int readLength(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) throw new EOFException();
    if (b < 0x80) return b;
    if (b == 0x80) return -1;
    int n = b & 0x7f, len = 0;
    if (n > 4) throw new DerInputException("Length too long");
    for (int i = 0; i < n; i++) {
      int x = in.read();
      if (x < 0) throw new EOFException();
      len = (len << 8) | x;
    }
    if (len < 0) throw new DerInputException("Negative length");
    return len;
  }

  private static byte[] readFully(InputStream in, int len) throws IOException {
    byte[] b = in.readNBytes(len);
    if (b.length != len) throw new EOFException("Truncated DER object");
    return b;
  }

  /** Reads one whole tag-length-value (indefinite lengths resolved to the end-of-contents). */
  static byte[] readTLV(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int b = in.read();
    if (b < 0) throw new EOFException("No DER object");
    out.write(b);
    if ((b & 0x1f) == 0x1f) {
      int x;
      do {
        if ((x = in.read()) < 0) throw new EOFException();
        out.write(x);
      } while ((x & 0x80) != 0);
    }
    int len = readLength(in);
    if (len >= 0) {
      byte[] l = DerCoder.tlv(0, new byte[len]);
      out.write(l, 1, l.length - 1 - len);
      out.write(readFully(in, len));
    } else {
      out.write(0x80);
      byte[] t;
      do {
        t = readTLV(in);
        out.write(t);
      } while (t.length != 2 || t[0] != 0);
    }
    return out.toByteArray();
  }
}
