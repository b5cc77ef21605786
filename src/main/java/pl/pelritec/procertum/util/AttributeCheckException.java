/*
 * Exception for failed attribute checks that adds nothing of its own: each constructor only
 * forwards its cause, wrapped coded exception, error code or message parameters to CodedException,
 * which handles them.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class AttributeCheckException extends CodedException {
	
	public AttributeCheckException(Throwable anException) {
		super(anException);
	}
	
	public AttributeCheckException(CodedException ce) {
		super(ce);
	}
	
	public AttributeCheckException(Throwable anException, ErrorCode anErrorCode, String... anErrorParams) {
		super(anException, anErrorCode, anErrorParams);
	}

	public AttributeCheckException(ErrorCode anErrorCode, String... anErrorParams) {
		super(anErrorCode, anErrorParams);
	}

}
