/*
 * Adds no state or behaviour to CommandException; each constructor delegates to the matching
 * superclass constructor, so code catching CommandException also catches this.
 */
package pl.pelritec.socrates.cryptoagent.command.core.request.exception;

/**
 * Failure of a card or signing operation.
 */
public class CommandException2 extends CommandException {

    private static final long serialVersionUID = 1L;

    public CommandException2() {
        super();
    }

    public CommandException2(String message) {
        super(message);
    }

    public CommandException2(Throwable cause) {
        super(cause);
    }
}
