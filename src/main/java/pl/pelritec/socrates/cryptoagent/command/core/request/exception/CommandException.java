package pl.pelritec.socrates.cryptoagent.command.core.request.exception;

/**
 * Failure of a command. Unchecked; the endpoint sends its localized user message back to the page.
 */
public class CommandException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String localizedUserMessage;

    public CommandException() {
        super();
    }

    public CommandException(String message) {
        super(message);
    }

    public CommandException(Throwable cause) {
        super(cause);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getLocalizedUserMessage() {
        return localizedUserMessage;
    }

    /**
     * Returns this exception, so it can be thrown in the same expression.
     */
    public CommandException setLocalizedUserMessage(String localizedUserMessage) {
        this.localizedUserMessage = localizedUserMessage;
        return this;
    }
}
