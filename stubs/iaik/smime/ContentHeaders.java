// Stand-in for IAIK's iaik.smime.ContentHeaders: called members only, written from the callers (SignedContent).
// Extra headers for the inner content; the add/set methods tell whether anything changed.
package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

public class ContentHeaders {
  private final InternetHeaders headers = new InternetHeaders();

  public ContentHeaders() {
  }

  public boolean addHeaders(Header[] list) {
    boolean changed = false;
    if (list != null) {
      for (Header h : list) {
        String[] old = headers.getHeader(h.getName());
        if (old == null || old.length != 1 || !old[0].equals(h.getValue())) {
          headers.setHeader(h.getName(), h.getValue());
          changed = true;
        }
      }
    }
    return changed;
  }

  public boolean setContentTransferEncoding(String encoding) {
    return addHeaders(new Header[] {new Header("Content-Transfer-Encoding", encoding)});
  }

  public InternetHeaders getHeaders() {
    return headers;
  }
}
