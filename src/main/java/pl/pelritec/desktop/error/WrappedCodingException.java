/*
 * Wraps any Throwable as an ASN.1 CodingException, keeping it as the cause through initCause.
 */
package pl.pelritec.desktop.error;

import iaik.asn1.CodingException;

public class WrappedCodingException  extends CodingException
{

	public WrappedCodingException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}

	public WrappedCodingException(Throwable cause)
	{
		// A null cause gives a null message rather than the text "null".
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}
}
