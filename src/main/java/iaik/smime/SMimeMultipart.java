package iaik.smime;

import iaik.cms.DebugCMS;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * A special <code>Multipart</code> that is used in conjuction with an {@link
 * SMimeBodyPart SMimeBodyPart} to construct MIME based S/MIME messages
 * according to the JAF and the JavaMail API.
 *
 * <p>The <code>Multipart</code> contains <code>BodyParts</code> that
 * further contain the actual data. If checking is enabled, only
 * {@link SMimeBodyPart SMimeBodyParts} may be added.
 */
public class SMimeMultipart extends MimeMultipart {


    /**
     * Debug flag; only set if the CMS debug mode is enabled as well.
     */
    private static boolean debug = false;

    static {
        debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * A flag indicating whether this bodypart should be check if all
     * parts are {@link SMimeBodyPart SMimeBodyParts}.
     */
    private boolean checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();

    /**
     * Default constructor. Constructs an empty multipart object of
     * type "multipart/mixed".
     */
    public SMimeMultipart() {
    }

    /**
     * Constructs an empty S/MIME multipart object of the given
     * subtype.
     *
     * @param subtype the subtype
     */
    public SMimeMultipart(String subtype) {
        super(subtype);
    }

    /**
     * Constructs a <code>SMimeMultipart</code> from a
     * <code>DataSource</code> object.
     *
     * @param ds a <code>DataSource</code> containing the multipart content
     * @exception MessagingException thrown in case of an underlying error
     */
    public SMimeMultipart(DataSource ds)
        throws MessagingException
    {
        super(ds);
    }

    /**
     * Adds a BodyPart at the end of the multipart object
     * Make sure that we are using SMimeBodyParts!
     *
     * @param bp the BodyPart to be appended at the end
     * @exception MessagingException thrown in case of an underlying error
     */
    public synchronized void addBodyPart(BodyPart bp)
        throws MessagingException
    {
        // The flag is copied from SMimeParameters when this multipart is created, so later changes
        // to the global default leave existing instances alone. The check runs before adding, so a
        // rejected part never enters the list.
        if (checkForSMimeParts && !(bp instanceof SMimeBodyPart)){
            throw new MessagingException("Please use SMimeBodyPart "
            									+ "instead of MimeBodyPart!");
        }
        super.addBodyPart(bp);
    }

    /**
     * Adds a BodyPart at the given position in the multipart object's
     * body part list.
     * Make sure that we are using SMimeBodyParts!
     *
     * @param bp the BodyPart to be inserted
     * @param index the position (0 <= pos < count) to insert the
     *        BodyPart.
     * @exception MessagingException thrown in case of an underlying error
     */
    public synchronized void addBodyPart(BodyPart bp, int index)
        throws MessagingException
    {
        // Same check as the appending overload; the index range is left to the superclass.
        if (checkForSMimeParts && !(bp instanceof SMimeBodyPart)){
            throw new MessagingException("Please use SMimeBodyPart "
            									+ "instead of MimeBodyPart!");
        }
        super.addBodyPart(bp, index);
    }

    /**
     * Set the flag, if the parts added to this Multipart should be
     * SMimeBodyParts.
     *
     * @param check if <code>true</code> the body parts added to this
     * Multipart are checked if they are instances of SMimeBodyPart
     */
    public synchronized void checkForSMimeParts(boolean check) {
      // Affects only this instance and only parts added afterwards; parts already in the list are
      // not checked again.
      checkForSMimeParts = check;
    }

    /**
     * Updates the headers of this multipart by calling the
     * superclass implementation.
     *
     * @exception MessagingException thrown in case of an underlying error
     */
    protected void updateHeaders() throws MessagingException {
          super.updateHeaders();
    }

} //SMimeMultipart
