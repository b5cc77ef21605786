// Stand-in for IAIK's iaik.smime.CryptoContent: called members only, written from the implementors (SignedContent, ReceiptContent, EncryptedContent).
package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;
import javax.mail.MessagingException;
import javax.mail.Part;

public interface CryptoContent {
  String getContentType();

  String getSMimeType();

  void setHeaders(Part part);

  void writeTo(OutputStream out) throws IOException, MessagingException;
}
