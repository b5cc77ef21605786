// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Util: called members only.
package iaik.pkcs.pkcs11;

import java.math.BigInteger;

public class Util {
  /** The magnitude of a non-negative number, big-endian, without a leading zero byte. */
  public static byte[] unsignedBigIntergerToByteArray(BigInteger number) {
    if (number == null) {
      return null;
    }
    byte[] bytes = number.toByteArray();
    if (bytes.length > 1 && bytes[0] == 0) {
      byte[] trimmed = new byte[bytes.length - 1];
      System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
      return trimmed;
    }
    return bytes;
  }
}
