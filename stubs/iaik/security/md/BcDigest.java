// Stand-in helper for IAIK's digest classes in iaik.security.md: a JCA MessageDigest over a Bouncy Castle Digest.
package iaik.security.md;

import java.security.MessageDigest;
import org.bouncycastle.crypto.Digest;

class BcDigest extends MessageDigest implements Cloneable {
  private Digest digest;

  BcDigest(String name, Digest digest) {
    super(name);
    this.digest = digest;
  }

  protected void engineUpdate(byte input) { digest.update(input); }

  protected void engineUpdate(byte[] input, int off, int len) { digest.update(input, off, len); }

  protected int engineGetDigestLength() { return digest.getDigestSize(); }

  protected byte[] engineDigest() {
    byte[] out = new byte[digest.getDigestSize()];
    digest.doFinal(out, 0);
    return out;
  }

  protected void engineReset() { digest.reset(); }

  public Object clone() throws CloneNotSupportedException {
    BcDigest c = (BcDigest) super.clone();
    c.digest = (Digest) ((org.bouncycastle.util.Memoable) digest).copy();
    return c;
  }
}
