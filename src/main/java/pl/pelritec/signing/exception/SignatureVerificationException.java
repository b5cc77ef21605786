/*
 * A checked exception for failed signature verification; extending SignatureException lets
 * existing SignatureException handlers catch it, and it offers the four usual constructors.
 */
package pl.pelritec.signing.exception;

import java.security.SignatureException;

public class SignatureVerificationException extends SignatureException
{
    public SignatureVerificationException ()
    {
        super();
    }

    public SignatureVerificationException (String msg)
    {
        super(msg);
    }

    public SignatureVerificationException (Throwable cause)
    {
        super(cause);
    }

    public SignatureVerificationException (String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
