package iaik.xml.crypto.alg;

import iaik.xml.crypto.utils.Utils;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 *  Indicates that a requested algorithm is not available in the context of a Cipher, Signature, MAC etc.
 *  instance.
 */
public class NoSuchAlgorithmWithCauseException extends NoSuchAlgorithmException {

  /**
   * The cause of this exception.
   */
  private final Throwable cause;



  /**
   * Instantiates this exception.
   *
   * @param message the detail message
   * @param cause the cause
   */
  public NoSuchAlgorithmWithCauseException(String message, GeneralSecurityException cause) {
    super(message);
    this.cause= cause;
  }



  public String getMessage() {
    return Utils.exceptionChainingJDK13(super.getMessage(), cause).toString();
  }



  public Throwable getCause() {
    return cause;
  }

}
