/*
 * Signals failures in key operations as a CodedException. Each constructor hands its arguments
 * unchanged to the parent: another coded exception, a plain cause, or an error code with optional
 * parameters.
 */
package pl.pelritec.procertum.entry;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class KeyOperationException extends CodedException {

	public KeyOperationException(CodedException exc) {
		super(exc);
	}

	public KeyOperationException(Exception cause) {
		super(cause);
	}

	public KeyOperationException(Exception cause, ErrorCode code, String... parameter) {
		super(cause, code, parameter);
	}

	public KeyOperationException(ErrorCode code, String... parameter) {
		super(code, parameter);
	}

}
