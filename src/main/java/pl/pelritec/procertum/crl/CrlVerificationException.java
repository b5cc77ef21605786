package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Wyjątek zgłaszany, gdy z powodu kontrolowanych problemów nie uda się przeprowadzić
 * weryfikacji sprawdzenia statusu certyfikatu (lub zestawu certyfikatów).
 * 
 */
public class CrlVerificationException
	extends AbstractCrlException {

  /**
   * Code, parameters and cause are all passed up unchanged.
   */
  public CrlVerificationException(Exception cause, ErrorCode errorCode,
			String... errorCodeParams) {
		super(cause, errorCode, errorCodeParams);
	}

	/**
	 * No error code, so the message is taken from the cause.
	 */
	public CrlVerificationException(Exception cause) {
  	super(cause);
  }

  /**
   * Used for verification failures that have no underlying exception.
   */
  public CrlVerificationException(ErrorCode errorCode, String... errorCodeParams) {
		super(errorCode, errorCodeParams);
	}
  
  /**
   * Tworzy nową instancję wyjątku <code>CrlVerificationException</code>
   * @see AbstractCrlException#AbstractCrlException(CodedException)
   */
  public CrlVerificationException(CodedException other) {
    // Reuses the code and parameters of other, and records other as the cause.
    super(other);
  }
}
