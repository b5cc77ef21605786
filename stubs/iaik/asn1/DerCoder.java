// Stand-in for IAIK's iaik.asn1.DerCoder: called members only, written from the callers; hands on to Bouncy Castle's DER encoder and ASN1InputStream.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import org.bouncycastle.asn1.*;

public final class DerCoder {
  private DerCoder() {
  }

  /**
   * Encoding always goes through Bouncy Castle's DER output, so the indefiniteLength flag that the
   * SEQUENCE and SET constructors set is never read and every length comes out definite; IAIK's
   * coder writes constructed types marked that way with indefinite length.
   */
  public static byte[] encode(ASN1Object obj) {
    try {
      return obj.toBC().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException("DER encoding failed: " + e.getMessage(), e);
    }
  }

  public static void encodeTo(ASN1Object obj, OutputStream out) throws IOException {
    out.write(encode(obj));
  }

  public static ASN1Object decode(byte[] der) throws CodingException {
    try (ASN1InputStream in = new ASN1InputStream(der)) {
      ASN1Primitive p = in.readObject();
      if (p == null || in.available() > 0) throw new CodingException("Not a single DER object");
      return fromBC(p);
    } catch (IOException | RuntimeException e) {
      throw new CodingException("DER decoding failed: " + e.getMessage());
    }
  }

  /** Reads one object from the stream (nothing past it). */
  public static ASN1Object decode(InputStream in) throws CodingException, IOException {
    return decode(DerInputStream.readTLV(in));
  }

  static byte[] tlv(int tag, byte[] content) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int len = content.length;
    if (len < 128) {
      out.write(len);
    } else {
      byte[] l = BigInteger.valueOf(len).toByteArray();
      int off = l[0] == 0 ? 1 : 0;
      out.write(0x80 | (l.length - off));
      out.write(l, off, l.length - off);
    }
    out.write(content, 0, content.length);
    return out.toByteArray();
  }

  /** A primitive from tag and content as they are (no validation of the content). */
  static ASN1Primitive raw(int tag, byte[] content) {
    try {
      return ASN1Primitive.fromByteArray(tlv(tag, content));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static String contentString(ASN1Primitive p) throws IOException {
    byte[] der = p.getEncoded(ASN1Encoding.DER);
    int off = 2 + ((der[1] & 0x80) != 0 ? der[1] & 0x7f : 0);
    return new String(der, off, der.length - off, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  static ASN1Object fromBC(ASN1Primitive p) throws CodingException {
    try {
      return convert(p);
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  private static ASN1Object convert(ASN1Primitive p) throws CodingException, IOException {
    if (p instanceof ASN1Sequence) {
      SEQUENCE s = new SEQUENCE();
      for (ASN1Encodable e : (ASN1Sequence) p) s.addComponent(fromBC(e.toASN1Primitive()));
      return s;
    }
    if (p instanceof ASN1Set) {
      SET s = new SET();
      for (ASN1Encodable e : (ASN1Set) p) s.addComponent(fromBC(e.toASN1Primitive()));
      return s;
    }
    if (p instanceof ASN1TaggedObject) {
      ASN1TaggedObject t = (ASN1TaggedObject) p;
      if (t.getTagClass() != BERTags.CONTEXT_SPECIFIC) throw new CodingException("Unsupported tag class " + t.getTagClass());
      return new CON_SPEC(t);
    }
    if (p instanceof ASN1Integer) return new INTEGER(((ASN1Integer) p).getValue());
    if (p instanceof ASN1Enumerated) return new ENUMERATED(((ASN1Enumerated) p).intValueExact());
    if (p instanceof ASN1Boolean) return new BOOLEAN(((ASN1Boolean) p).isTrue());
    if (p instanceof ASN1Null) return new NULL();
    if (p instanceof ASN1ObjectIdentifier) return new ObjectID(((ASN1ObjectIdentifier) p).getId());
    if (p instanceof ASN1OctetString) return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    if (p instanceof ASN1BitString) return new BIT_STRING(((ASN1BitString) p).getBytes(), ((ASN1BitString) p).getPadBits());
    if (p instanceof ASN1UTF8String) return new UTF8String(((org.bouncycastle.asn1.ASN1String) p).getString());
    if (p instanceof ASN1PrintableString) return new PrintableString(((org.bouncycastle.asn1.ASN1String) p).getString());
    if (p instanceof ASN1IA5String) return new IA5String(((org.bouncycastle.asn1.ASN1String) p).getString());
    if (p instanceof ASN1BMPString) return new BMPString(((org.bouncycastle.asn1.ASN1String) p).getString());
    if (p instanceof ASN1T61String) return new T61String(((ASN1T61String) p).getString());
    if (p instanceof ASN1UniversalString) {
      return new UNIString(new String(((ASN1UniversalString) p).getOctets(), java.nio.charset.Charset.forName("UTF-32BE")));
    }
    if (p instanceof ASN1GeneralizedTime) return new GeneralizedTime(contentString(p));
    if (p instanceof ASN1UTCTime) return new UTCTime(contentString(p));
    throw new CodingException("Unsupported ASN.1 type " + p.getClass().getSimpleName());
  }
}
