// Stand-in for IAIK's iaik.cms.OutputStreamHashEngine: called members only, written from the callers; a JDK DigestOutputStream.
package iaik.cms;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

public class OutputStreamHashEngine {
  private final DigestOutputStream out;

  public OutputStreamHashEngine(MessageDigest md, OutputStream out) {
    this.out = new DigestOutputStream(out, md);
  }

  public OutputStream getOutputStream() {
    return out;
  }

  public byte[] getHash() {
    return out.getMessageDigest().digest();
  }
}
