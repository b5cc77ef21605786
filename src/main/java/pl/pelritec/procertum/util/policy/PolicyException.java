package pl.pelritec.procertum.util.policy;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * A signature policy that cannot be read or enforced, or a certificate outside its trust trees.
 */
public class PolicyException extends CodedException {

	private static final long serialVersionUID = 1L;

	public PolicyException(final Throwable cause) {
		super(cause);
	}

	public PolicyException(final ErrorCode errorCode, final String... errorCodeParams) {
		super(errorCode, errorCodeParams);
	}
}
