package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Adds no state or behaviour; every constructor passes its arguments unchanged to CodedException,
 * which handles error codes and parameters.
 */
public class ProcertumUtilException2 extends CodedException {
	
	public ProcertumUtilException2(Throwable anException) {
		super(anException);
	}
	
	public ProcertumUtilException2(CodedException ce) {
		super(ce);
	}
	
	public ProcertumUtilException2(Throwable anException, ErrorCode anErrorCode, String... anErrorParams) {
		super(anException, anErrorCode, anErrorParams);
	}

	public ProcertumUtilException2(ErrorCode anErrorCode, String... anErrorParams) {
		super(anErrorCode, anErrorParams);
	}

}
