// Stand-in for IAIK's iaik.utils.CryptoUtils: called members only, written from the callers.
package iaik.utils;

import java.security.MessageDigest;
import java.util.Arrays;

public final class CryptoUtils {
  private CryptoUtils() {
  }

  /** Constant-time comparison; false when either is null or the lengths differ. */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    return a != null && b != null && MessageDigest.isEqual(a, b);
  }

  public static void zeroBlock(int[] block) {
    Arrays.fill(block, 0);
  }

  public static void zeroBlock(long[] block) {
    Arrays.fill(block, 0L);
  }

  /** Big-endian: count longs from in[inOff..] into out[outOff..]. */
  public static void squashBytesToLongs(byte[] in, int inOff, long[] out, int outOff, int count) {
    for (int i = 0; i < count; i++) {
      long v = 0;
      for (int j = 0; j < 8; j++) v = (v << 8) | (in[inOff + i * 8 + j] & 0xff);
      out[outOff + i] = v;
    }
  }

  /** Big-endian: count longs from in[inOff..] into out[outOff..]. */
  public static void spreadLongsToBytes(long[] in, int inOff, byte[] out, int outOff, int count) {
    for (int i = 0; i < count; i++)
      for (int j = 0; j < 8; j++) out[outOff + i * 8 + j] = (byte) (in[inOff + i] >>> (56 - 8 * j));
  }
}
