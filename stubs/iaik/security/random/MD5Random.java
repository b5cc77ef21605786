// Stand-in for IAIK's iaik.security.random.MD5Random: called members only, written from the callers; MD5-based generator from Bouncy Castle.
package iaik.security.random;

public class MD5Random extends DigestRandom {
  public MD5Random() {
    super(new org.bouncycastle.crypto.digests.MD5Digest());
  }
}
