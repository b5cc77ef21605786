// Stand-in for IAIK's iaik.security.md.RipeMd128: called members only, written from the callers; hands on to Bouncy Castle's RIPEMD128Digest.
package iaik.security.md;

public class RipeMd128 extends BcDigest {
  public RipeMd128() {
    super("RIPEMD128", new org.bouncycastle.crypto.digests.RIPEMD128Digest());
  }
}
