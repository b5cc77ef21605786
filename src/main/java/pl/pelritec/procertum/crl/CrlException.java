/*
 * Checked exception for CRL handling failures that carries an ErrorCode and message parameters
 * through CodedException; each constructor only delegates, and the CodedException variant copies
 * that exception's code and parameters.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Bazowy wyjątek reprezentujący błąd ogólny weryfikacji CRL.
 */
public class CrlException
	extends CodedException {
  
	public CrlException(CodedException cause) {
    super(cause);
  }
	
  public CrlException(Exception cause) {
    super(cause);
  }

  public CrlException(final Exception cause, final ErrorCode errorCode, 
      final String... errorCodeParams) {
    super(cause, errorCode, errorCodeParams);
  }

  public CrlException(ErrorCode errorCode, String... errorCodeParams) {
    super(errorCode, errorCodeParams);
  }
}
