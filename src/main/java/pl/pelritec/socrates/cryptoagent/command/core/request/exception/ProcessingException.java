package pl.pelritec.socrates.cryptoagent.command.core.request.exception;

/**
 * Failure while a valid request was being carried out.
 */
public class ProcessingException extends CommandException {

    private static final long serialVersionUID = 1L;

    public ProcessingException() {
        super();
    }

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable cause) {
        super(cause);
    }
}
