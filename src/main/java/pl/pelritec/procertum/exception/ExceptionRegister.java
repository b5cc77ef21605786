package pl.pelritec.procertum.exception;

/**
 * The purpose of this interface is to defer exception throwing. Exceptions that occured can be collected and passed
 * to another function which throws Exception with merged exception messages.
 */
public interface ExceptionRegister<E extends Exception> {

    /**
     * Allows to register exception.
     *
     * @param exception exception to be registered
     */
    public void register(E exception);

        /**
     * Get exception message.
     *
     * @return exception message or null if no exceptions were registered
     */
	public String getMessage();
    
    /**
     * Resets all informations about previously registered exceptions.
     */
    public void reset();
}
