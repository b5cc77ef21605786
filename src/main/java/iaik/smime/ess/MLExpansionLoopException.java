package iaik.smime.ess;

/**
 * This exception shall be thrown by a Mail List Agent, if it determines,
 * that it has expanded the current mail list before.
 * MLExpansionLoopException provides the EntityIdentifier of the causing
 * mail list, which shall be put into the mailListBlocked attribute for a mail
 * list agent that is subordinate to the current agent. If the name
 * of the current mail list is contained in the global ML-Blocked-List,
 * the reported mail list shall be the one specified there.
 */
public class MLExpansionLoopException extends ESSRuntimeException {

    /**
     * Constructor, with message string.
     * @param message message string
     * @param mailListIdentifier the EntityIdentifier of the mail list that caused this exception
     */
    public MLExpansionLoopException(String message, EntityIdentifier mailListIdentifier){
        // The identifier is stored as given, without a null check.
        super(message);
        this.mailListIdentifier = mailListIdentifier;
    }

    /**
     * Constructor, without message string.
     * @param mailListIdentifier the EntityIdentifier of the mail list that caused this exception
     */
    public MLExpansionLoopException(EntityIdentifier mailListIdentifier){
        super();
        this.mailListIdentifier = mailListIdentifier;
    }


    /**
     * Retrieves the EntityIdentifier of the mail list that caused this exception.
     * @return the EntityIdentifier
     */
    public EntityIdentifier getMailListIdentifier(){ return mailListIdentifier; }

    /**
     * The mail list to report in the mailListBlocked attribute of a subordinate agent.
     */
    private EntityIdentifier mailListIdentifier;

}
