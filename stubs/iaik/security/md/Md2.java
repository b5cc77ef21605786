// Stand-in for IAIK's iaik.security.md.Md2: called members only, written from the callers; hands on to Bouncy Castle's MD2Digest.
package iaik.security.md;

public class Md2 extends BcDigest {
  public Md2() {
    super("MD2", new org.bouncycastle.crypto.digests.MD2Digest());
  }
}
