// Stand-in for IAIK's iaik.security.random.SecRandom: called members only, written from the callers; hands on to the JDK's default SecureRandom.
package iaik.security.random;

import java.security.SecureRandom;

public class SecRandom {
  private static final SecureRandom DEFAULT = new SecureRandom();

  public static SecureRandom getDefault() {
    return DEFAULT;
  }
}
