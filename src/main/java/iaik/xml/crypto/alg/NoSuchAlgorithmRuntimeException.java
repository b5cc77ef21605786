package iaik.xml.crypto.alg;

import iaik.xml.crypto.utils.Utils;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 *  Indicates that a requested algorithm is not available in the context of a Cipher, Signature, MAC etc.
 *  instance.
 */
public final class NoSuchAlgorithmRuntimeException extends RuntimeException {

  /**
   * The cause of this exception.
   */
  private final Throwable cause;



  /**
   * Instantiates this run-time exception.
   *
   * @param cause the cause
   */
  public NoSuchAlgorithmRuntimeException(NoSuchAlgorithmException cause) {
    this.cause= cause;
  }



  /**
   * Instantiates this run-time exception.
   *
   * @param message the detail message
   * @param cause the cause
   */
  public NoSuchAlgorithmRuntimeException(String message, GeneralSecurityException cause) {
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
