/*
 * Checked exception used by the crypto helpers in this package, with an optional message.
 */
package pl.pelritec.pki.cryptomanager;

public class CryptoException extends Exception
{
        public CryptoException()
        {
                super();
        }

        public CryptoException(String message)
        {
                super(message);
        }
}
