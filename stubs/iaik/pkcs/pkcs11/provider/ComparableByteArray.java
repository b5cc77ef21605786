// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.ComparableByteArray: called members only, written from the callers; a map key compared by its bytes.
package iaik.pkcs.pkcs11.provider;

import java.util.Arrays;

public class ComparableByteArray {
  private final byte[] bytes;

  public ComparableByteArray(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public boolean equals(Object o) {
    return o instanceof ComparableByteArray && Arrays.equals(((ComparableByteArray) o).bytes, bytes);
  }

  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
