// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.parameters.RC5Parameters: called members only; CK_RC5_PARAMS
// {CK_ULONG ulWordsize; CK_ULONG ulRounds}. The JDK's CK_MECHANISM has no such type, so the
// struct is passed as its raw bytes (64-bit little-endian CK_ULONGs, as on x86-64/aarch64 Linux).
package iaik.pkcs.pkcs11.parameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RC5Parameters implements Parameters {
  private final long wordSize;
  private final long rounds;

  public RC5Parameters(int wordSize, int rounds) {
    this.wordSize = wordSize;
    this.rounds = rounds;
  }

  public Object getPKCS11ParamsObject() {
    return ByteBuffer.allocate(16).order(ByteOrder.nativeOrder()).putLong(wordSize).putLong(rounds).array();
  }
}
