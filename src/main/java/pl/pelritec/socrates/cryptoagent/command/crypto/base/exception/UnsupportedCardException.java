/*
 * Checked exception raised when a token's model matches no supported card type.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.exception;

public class UnsupportedCardException extends Exception {

    public UnsupportedCardException(final String message) {
        super(message);
    }
}
