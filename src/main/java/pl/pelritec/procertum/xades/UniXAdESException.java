/*
 * Carries XAdES operation failures as a CodedException built from a cause, an ErrorCode with
 * string params, or both.
 */
package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Extends CodedException, so any handler written for CodedException also catches it.
 */
public class UniXAdESException extends CodedException {

	/**
	 * An argument whose static type is CodedException selects this constructor over the Exception
	 * one.
	 */
	public UniXAdESException(CodedException ex) {
		super(ex);
	}

	public UniXAdESException(Exception ex) {
		super(ex);
	}

	public UniXAdESException(Exception ex, ErrorCode errorCode, String... params) {
		super(ex, errorCode, params);
	}

	public UniXAdESException(ErrorCode errorCode, String... params) {
		super(errorCode, params);
	}


}
