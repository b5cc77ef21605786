package pl.pelritec.procertum.util;

/**
 * A signature attribute the verifier does not handle. Unchecked: the attribute checkers report
 * through AttributeCheckException, and the verifier only rethrows this one.
 */
public class UnsupportedAttributeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
