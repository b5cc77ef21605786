// Stand-in for IAIK's iaik.security.md.AbstractTableDigest: called members only, written from the caller (LongStateDigest, a
// Groestl-style compression over 64-bit words). Holds the block buffer, the Groestl padding (0x80, zeros, 64-bit block count)
// and the shared T-tables (AES S-box times the MixBytes circulant 02 02 03 04 05 03 05 07), computed at class load.
package iaik.security.md;

import java.security.MessageDigest;

abstract class AbstractTableDigest extends MessageDigest implements Cloneable {
  static final long[] tables = new long[2048];

  static {
    int[] sbox = new int[256];
    for (int x = 0; x < 256; x++) {
      int inv = 0;
      for (int y = 1; y < 256 && x != 0; y++) if (mul(x, y) == 1) { inv = y; break; }
      int s = inv;
      for (int i = 1; i <= 4; i++) s ^= ((inv << i) | (inv >>> (8 - i))) & 0xff;
      sbox[x] = s ^ 0x63;
    }
    int[] c = {2, 2, 3, 4, 5, 3, 5, 7};
    for (int r = 0; r < 8; r++)
      for (int x = 0; x < 256; x++) {
        long w = 0;
        for (int k = 0; k < 8; k++) w |= (long) mul(c[(r - k + 8) & 7], sbox[x]) << (56 - 8 * k);
        tables[256 * r + x] = w;
      }
  }

  private static int mul(int a, int b) {
    int p = 0;
    for (; b != 0; b >>>= 1) {
      if ((b & 1) != 0) p ^= a;
      a <<= 1;
      if ((a & 0x100) != 0) a ^= 0x11b;
    }
    return p;
  }

  protected long[] state;
  protected byte[] outputBuffer;
  protected int digestLength;
  private byte[] buffer;
  private int bufferLength;
  private long blockCount;

  AbstractTableDigest(int digestLength, int stateWords) {
    super("Groestl-" + digestLength * 8);
    this.digestLength = digestLength;
    state = new long[stateWords];
    outputBuffer = new byte[stateWords * 4];
    buffer = new byte[stateWords * 8];
  }

  public abstract void compressBlock(byte[] input, int offset);

  public abstract void finalizeDigest(byte[] output, int offset);

  protected int engineGetDigestLength() { return digestLength; }

  protected void engineUpdate(byte input) { engineUpdate(new byte[] {input}, 0, 1); }

  protected void engineUpdate(byte[] input, int off, int len) {
    while (len > 0) {
      int n = Math.min(len, buffer.length - bufferLength);
      System.arraycopy(input, off, buffer, bufferLength, n);
      bufferLength += n; off += n; len -= n;
      if (bufferLength == buffer.length) {
        compressBlock(buffer, 0);
        blockCount++;
        bufferLength = 0;
      }
    }
  }

  protected byte[] engineDigest() {
    int tail = bufferLength + 1 + 8 <= buffer.length ? 1 : 2;
    byte[] pad = new byte[tail * buffer.length - bufferLength];
    pad[0] = (byte) 0x80;
    long blocks = blockCount + tail;
    for (int i = 0; i < 8; i++) pad[pad.length - 1 - i] = (byte) (blocks >>> (8 * i));
    engineUpdate(pad, 0, pad.length);
    byte[] out = new byte[digestLength];
    finalizeDigest(out, 0);
    engineReset();
    return out;
  }

  protected void engineReset() {
    java.util.Arrays.fill(state, 0L);
    state[state.length - 1] = digestLength * 8L;
    bufferLength = 0;
    blockCount = 0;
  }

  public Object clone() throws CloneNotSupportedException {
    AbstractTableDigest c = (AbstractTableDigest) super.clone();
    c.state = state.clone();
    c.outputBuffer = outputBuffer.clone();
    c.buffer = buffer.clone();
    return c;
  }
}
