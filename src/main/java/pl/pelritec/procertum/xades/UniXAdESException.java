package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.BaseException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Extends BaseException, so any handler written for BaseException also catches it.
 */
public class UniXAdESException extends BaseException {

	public UniXAdESException(BaseException ex) {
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
