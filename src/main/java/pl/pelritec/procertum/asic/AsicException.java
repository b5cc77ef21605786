/*
 * An ASiC-specific coded exception whose four constructors pass a wrapped exception, an error code
 * and message arguments, in the combinations shown, straight to CodedException.
 */
package pl.pelritec.procertum.asic;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

@SuppressWarnings("serial")
public class AsicException extends CodedException {

	public AsicException(CodedException codedException) {
		super(codedException);
	}

	public AsicException(Exception exception) {
		super(exception);
	}

	public AsicException(Exception exception, ErrorCode errorCode, String... args) {
		super(exception, errorCode, args);
	}

	public AsicException(ErrorCode errorCode, String... args) {
		super(errorCode, args);
	}

}
