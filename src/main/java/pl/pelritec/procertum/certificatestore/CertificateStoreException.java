/*
 * Wraps certificate-store errors in the coded exception type. Each of the four constructors passes
 * its arguments unchanged to the matching CodedException constructor, so error codes and message
 * arguments behave exactly as in the superclass.
 */
package pl.pelritec.procertum.certificatestore;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * <p>
 * <b>Specyfikacja klasy:</b><br/>
 * Wyjątek zgłaszany przez certificate store.
 * </p>
 * 
 */
public class CertificateStoreException extends CodedException
{
    public CertificateStoreException(CodedException e)
    {
        super(e);
    }

    public CertificateStoreException(Exception e)
    {
        super(e);
    }

    public CertificateStoreException(Exception e, ErrorCode errorCode, String... args)
    {
        super(e, errorCode, args);
    }

    public CertificateStoreException(ErrorCode errorCode, String... args)
    {
        super(errorCode, args);
    }
}
