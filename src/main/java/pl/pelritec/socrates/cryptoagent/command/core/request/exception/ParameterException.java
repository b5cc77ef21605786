package pl.pelritec.socrates.cryptoagent.command.core.request.exception;

/**
 * A request parameter is missing or invalid. The exception message is the parameter's name.
 */
public class ParameterException extends CommandException {

    private static final long serialVersionUID = 1L;

    public ParameterException(String parameterName) {
        super(parameterName);
    }

    public ParameterException(Throwable cause, String parameterName) {
        super(parameterName, cause);
    }
}
