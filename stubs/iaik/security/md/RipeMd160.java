// Stand-in for IAIK's iaik.security.md.RipeMd160: called members only, written from the callers; hands on to Bouncy Castle's RIPEMD160Digest.
package iaik.security.md;

public class RipeMd160 extends BcDigest {
  public RipeMd160() {
    super("RIPEMD160", new org.bouncycastle.crypto.digests.RIPEMD160Digest());
  }
}
