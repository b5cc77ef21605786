// Stand-in for IAIK's iaik.smime.SMimeContent: called members only, written from the subclass (EncryptedContent).
// The base of an application/pkcs7-mime content: the inner entity is held as a JavaMail MimeMessage.
package iaik.smime;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

public abstract class SMimeContent implements CryptoContent {
  protected ContentType contentTypeHeader;
  protected DataHandler dataHandler;
  protected DataSource dataSource;
  protected String encoding; // null: DER, JavaMail picks the transfer encoding (base64) itself
  protected MimeMessage mimeMessage;

  public SMimeContent() {
  }

  /** Handlers are used as they are (JavaMail's command map is set by SMimeParameters). */
  public static DataHandler adaptDataHandler(DataHandler dataHandler) {
    return dataHandler;
  }

  public String getContentType() {
    return contentTypeHeader == null ? null : contentTypeHeader.toString();
  }

  /** The inner content to be wrapped (a CryptoContent gets its own headers). */
  public void setContent(Object content, String type) throws MessagingException {
    mimeMessage = new MimeMessage((Session) null);
    mimeMessage.setContent(content, type);
    if (content instanceof CryptoContent) ((CryptoContent) content).setHeaders(mimeMessage);
    dataHandler = mimeMessage.getDataHandler();
    dataSource = null;
  }

  public void setDataHandler(DataHandler handler) throws MessagingException {
    mimeMessage = new MimeMessage((Session) null);
    mimeMessage.setDataHandler(handler);
    dataHandler = handler;
    dataSource = null;
  }
}
