/*
 * Checked exception that keeps an optional cause in its own field and returns it from getCause;
 * with only a cause, it takes the cause's message, or none when the cause is null.
 */
package iaik.xml.crypto.utils;

public class URIException extends Exception {
  
  protected Throwable cause_;
  
  public URIException() {
    super();
  }
  
  public URIException(String msg) {
    super(msg);
  }
  
  public URIException(Throwable cause) {
    super(cause != null ? cause.getMessage() : null);
    this.cause_ = cause;
  }
  
  public URIException(String msg, Throwable cause) {
    super(msg);
    this.cause_ = cause;
  }
  
  public Throwable getCause() {
    return cause_;
  }
  

}
