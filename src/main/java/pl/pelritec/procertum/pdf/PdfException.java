/*
 * Wraps failures from PDF handling in the coded-exception hierarchy, so a caller can pass an error
 * code with format arguments, another coded exception or any other cause, with or without a code.
 */
package pl.pelritec.procertum.pdf;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

public class PdfException extends CodedException
{

    public PdfException(ErrorCode errorCode, String... args)
    {
        super(errorCode, args);
    }


    public PdfException(CodedException cause)
    {
        super(cause);
    }


    public PdfException(Throwable cause, ErrorCode errorCode, String... args)
    {
        super(cause, errorCode, args);
    }


    public PdfException(Throwable cause)
    {
        super(cause);
    }
}
