// Stand-in helper for IAIK's digest-based generators (MD5Random, SHA1Random): a SecureRandom over Bouncy Castle's
// DigestRandomGenerator, seeded from the JDK's SecureRandom.
package iaik.security.random;

import java.security.SecureRandom;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

class DigestRandom extends SecureRandom {
  private final DigestRandomGenerator generator;

  DigestRandom(Digest digest) {
    generator = new DigestRandomGenerator(digest);
    generator.addSeedMaterial(SecRandom.getDefault().generateSeed(32));
  }

  public synchronized void nextBytes(byte[] bytes) {
    generator.nextBytes(bytes);
  }

  public synchronized void setSeed(byte[] seed) {
    if (generator != null) generator.addSeedMaterial(seed);
  }
}
