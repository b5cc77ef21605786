// Stand-in for IAIK's iaik.security.random.SHA1Random: called members only, written from the callers; SHA-1-based generator from Bouncy Castle.
package iaik.security.random;

public class SHA1Random extends DigestRandom {
  public SHA1Random() {
    super(new org.bouncycastle.crypto.digests.SHA1Digest());
  }
}
