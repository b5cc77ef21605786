package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.smime.EncryptedContent;

import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;

/**
 * An ESS layer wrapping EncryptedContent, tracking whether it has been decrypted.
 */
public class EnvelopedESSLayer extends ESSLayer {

    /**
     * This flag indicates if the layer has been decrypted.
     */
    private boolean decrypted;

    /**
     * Constructs a new EnvelopedESSLayer object.
     *
     * @param content the EncryptedContent object of this ESS layer
     */
    public EnvelopedESSLayer(EncryptedContent content) {
        super(content, 1);
    }

    /**
     * Expands the current ESS layer, i.e. creates a new EncryptedContent object for the content
     * of this layer, encrypted for the given recipients.
     *
     * @param originatorInfo the new OriginatorInfo object or <b>null</b>, if no OriginatorInfo is
     *        included
     * @param recipients     a list af recipients for the EncryptedContent object
     * @param encryptionAlg  the content encryption algorithm
     * @param keySize        the size of the content encryption key
     * @throws javax.mail.MessagingException
     * @throws java.security.NoSuchAlgorithmException
     */
    public EncryptedContent expand(OriginatorInfo originatorInfo, RecipientInfo[] recipients,
            AlgorithmID encryptionAlg, int keySize)
            throws NoSuchAlgorithmException, MessagingException {

        // An empty recipient list is also reported as NullPointerException.
        if ((recipients == null) || (recipients.length == 0)) {
            throw new NullPointerException("Cannot expand enveloped layer. Recipient list is empty.");
        }

        if (encryptionAlg == null) {
            throw new NullPointerException("Cannot expand enveloped layer. No content encryption algorithm specified.");
        }

        EncryptedContent newEncryptedContent = new EncryptedContent();
        newEncryptedContent.setOriginatorInfo(originatorInfo);

        try {
            // A failure reading this layer's content becomes a MessagingException carrying only
            // the message text, not the original exception.
            newEncryptedContent.setDataHandler(((EncryptedContent) content_).getDataHandler());
        } catch (Exception ex) {
            throw new MessagingException("Error accessing content to be expanded: " + ex.getMessage());
        }

        newEncryptedContent.setRecipients(recipients);
        // keySize is passed through without checks.
        newEncryptedContent.setEncryptionAlgorithm(encryptionAlg, keySize);
        return newEncryptedContent;
    }

    /**
     * This method returns a boolean flag, which indicates, if the current ESS layer has been
     * decrypted.
     *
     * @return true, if this ESS layer is already decrypted, false otherwise
     */
    public boolean isDecrypted() {
        return decrypted;
    }


    /**
     * Package-private, so only classes in this package change the decrypted state.
     */
    void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }


}
