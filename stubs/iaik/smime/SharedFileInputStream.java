// Stand-in for IAIK's iaik.smime.SharedFileInputStream: called members only; hands on to JavaMail's SharedFileInputStream.
package iaik.smime;

import java.io.File;
import java.io.IOException;

public class SharedFileInputStream extends javax.mail.util.SharedFileInputStream {
  public SharedFileInputStream(File file) throws IOException {
    super(file);
  }
}
