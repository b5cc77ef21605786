// Stand-in for IAIK's iaik.pkcs.pkcs1.MaskGenerationAlgorithm: called members only, written from the callers (MGF1 per RFC 8017 B.2.1).
package iaik.pkcs.pkcs1;

import java.security.MessageDigest;

public class MaskGenerationAlgorithm {
  protected MGF1ParameterSpec params;

  public void setParameters(MGF1ParameterSpec params) {
    this.params = params;
  }

  /** MGF1 mask of the given length over the seed. */
  public byte[] mask(byte[] seed, int length) {
    MessageDigest md = params.hashEngine();
    byte[] out = new byte[length];
    for (int counter = 0, off = 0; off < length; counter++) {
      md.update(seed);
      md.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
      byte[] h = md.digest();
      int n = Math.min(h.length, length - off);
      System.arraycopy(h, 0, out, off, n);
      off += n;
    }
    return out;
  }
}
