// Stand-in for IAIK's iaik.cms.InputStreamCipherEngine: called members only, written from the callers; a JDK CipherInputStream.
package iaik.cms;

import java.io.InputStream;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class InputStreamCipherEngine {
  private final Cipher cipher;

  public InputStreamCipherEngine(Cipher cipher) {
    this.cipher = cipher;
  }

  public InputStream cipher(InputStream in, int blockSize) {
    return new CipherInputStream(in, cipher);
  }
}
