// Stand-in for IAIK's iaik.smime.ContentWriterThread: called members only; writes a message into a pipe on its own thread.
package iaik.smime;

import java.io.IOException;
import java.io.PipedOutputStream;
import javax.mail.internet.MimeMessage;

public class ContentWriterThread extends Thread {
  private final MimeMessage message;
  private final PipedOutputStream out;
  private volatile Throwable error;

  public ContentWriterThread(MimeMessage message, PipedOutputStream out) {
    this.message = message;
    this.out = out;
    setDaemon(true);
  }

  public void run() {
    try {
      message.writeTo(out);
    } catch (Throwable t) {
      error = t;
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        // reader gone
      }
    }
  }

  public Throwable getError() {
    return error;
  }

  public Throwable getException() {
    return error;
  }
}
