/*
 * Coded exception of the utility classes: it either wraps a lower-level cause or carries an
 * ErrorCode with message arguments, both handed straight to CodedException.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Wyjątek wykorzystywany w module Utilities.
 * 
 */
public class ProcertumUtilException extends CodedException  {

	public ProcertumUtilException(Throwable cause) {
		super(cause);
	}
	
	public ProcertumUtilException(ErrorCode code, String... arguments) {
		super(code, arguments);
	}
	
}
