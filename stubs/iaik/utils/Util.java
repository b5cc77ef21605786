// Stand-in for IAIK's iaik.utils.Util: called members only, written from the callers (certificate conversions are left to the X.509 part).
package iaik.utils;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

public final class Util {
  private Util() {
  }

  /** Hex bytes separated by ':' (e.g. 0A:FF). */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length);
  }

  public static String toString(byte[] b, int off, int len) {
    StringBuilder sb = new StringBuilder();
    for (int i = off; i < Math.min(b.length, off + len); i++) sb.append(i > off ? ":" : "").append(String.format("%02X", b[i] & 0xff));
    return sb.toString();
  }

  public static int calculateHashCode(byte[] b) {
    return java.util.Arrays.hashCode(b);
  }

  public static byte[] Base64Encode(byte[] b) {
    return Base64.getMimeEncoder(64, new byte[] {'\r', '\n'}).encode(b);
  }

  /** Decodes a Base64 string. */
  public static byte[] decodeByteArray(String s) {
    return Base64.getMimeDecoder().decode(s);
  }

  public static byte[] toASCIIBytes(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  public static Object[] toArray(Vector<?> v, Class<?> type) {
    return v.toArray((Object[]) Array.newInstance(type, v.size()));
  }
}
