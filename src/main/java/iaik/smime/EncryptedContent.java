package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.crypto.SecretKey;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePartDataSource;

/**
 * This object represents an S/MIME CMS EnvelopedData object transmitted as
 * application/pkcs7-mime, smime-type=enveloped-data.
 */
public class EncryptedContent extends SMimeContent
{

    //~ Instance fields --------------------------------------------------------

    private  SMimeEncrypted  envelopedData;

    //~ Constructors -----------------------------------------------------------

    /**
     * Constructor.
     */
    public EncryptedContent()
    {
        // Every constructor passes through here, so the header exists before setSMimeType adds its
        // parameter.
        contentTypeHeader = new ContentType("application",
                                            SMimeParameters.pkcs7MimeType, null);
        contentTypeHeader.setParameter("name", "smime.p7m");

        // Adds smime-type=enveloped-data to the header built above, so it must run after the
        // header is created.
        setSMimeType();
    }


    /**
     * Constructor which encrypts the given cryptoContent.
     *
     * @param cryptoContent the content that will be encrypted inside an
     * EnvelopedData object.
     *
     * @exception javax.mail.MessagingException
     */
    public EncryptedContent(CryptoContent cryptoContent)
        throws MessagingException
    {
        this();
        // setContent is given the inner content's own type, and this object's header is then
        // marked again as enveloped-data.
        setContent(cryptoContent, cryptoContent.getContentType());
        setSMimeType();
    }


    /**
     * Constructor.
     *
     * @param in the input stream from which the EnvelopedData object is read.
     *
     * @exception java.io.IOException when an error occurred while parsing the
     * input stream.
     */
    public EncryptedContent(InputStream in)
        throws IOException
    {
        // The stream is first parsed as a MIME part, so the data source also supplies that part's
        // Content-Type.
        this(new MimePartDataSource(SMimeUtil.toMimePart(in)));

    }


    /**
     * Constructor.
     *
     * @param dataSource a data source from which the EnvelopedData object can
     * be read.
     *
     * @exception java.io.IOException when an error occurred while parsing the
     * input data.
     */
    public EncryptedContent(DataSource dataSource)
        throws IOException
    {
        this();
        // The parsed bytes stay reachable through dataSource, and writeTo copies them verbatim
        // until a setter clears it.
        envelopedData = new SMimeEncrypted(dataSource.getInputStream());
        this.dataSource = dataSource;

        // Replaces the default header with the source's type when that type parses; on failure the
        // default, including smime-type, remains.
        try {
            contentTypeHeader = new ContentType(dataSource.getContentType());
        } catch (Exception ex) {
            // keep the default content type
        }
    }


    //~ Methods ----------------------------------------------------------------

    /**
     * Specifies an additional recipient (i.e. certificated) that will be able
     * to decrypt the content.
     *
     * @param recipient the RecipientInfo object.
     */
    public void addRecipient(RecipientInfo recipient)
    {
        // The envelope is created on first use, so the setters may be called in any order.
        if (envelopedData == null) {
            envelopedData = new SMimeEncrypted();
        }

        envelopedData.addRecipientInfo(recipient);
        // Changing recipients makes the parsed bytes stale; without clearing, writeTo would copy
        // the old encoding instead of encrypting again.
        dataSource = null;
    }


    /**
     * Specifies an additional recipient (i.e. certificated) that will be able
     * to decrypt the content. The RecipientInfo object will be created using
     * the specified parameters.
     *
     * @param recipientCert the certificate of the recipient.
     * @param encryptionAlgorithm the algorithm that will be used to encrypt
     * the key material.
     */
    public void addRecipient(X509Certificate recipientCert,
                             AlgorithmID      encryptionAlgorithm)
    {
        if (envelopedData == null) {
            envelopedData = new SMimeEncrypted();
        }

        envelopedData.addRecipient(recipientCert, encryptionAlgorithm);
        dataSource = null;
    }


    /**
     * Specifies an additional recipient (i.e. certificated) that will be able
     * to decrypt the content. The RecipientInfo object will be created using
     * the specified parameters.
     *
     * @param recipientCert the certificate of the recipient.
     * @param encryptionAlgorithm the algorithm that will be used to encrypt
     * the key material.
     * @param keyAgreeEncryptionAlgorithm the algorithm that will be used for
     * key encryption.
     * @param keySize the key size for the key encryption algorithm.
     * @return the sender's KeyPair that was generated during creation of the
     * recipient information; may be null.
     *
     * @exception SMimeException if the recipient information cannot be created.
     */
    public java.security.KeyPair addRecipient
        (X509Certificate recipientCert, AlgorithmID encryptionAlgorithm,
         AlgorithmID keyAgreeEncryptionAlgorithm, int keySize)
        throws SMimeException
    {
        if (envelopedData == null) {
            envelopedData = new SMimeEncrypted();
        }

        // Cleared before the call, so the parsed bytes are no longer written even when creating
        // the recipient fails.
        dataSource = null;

        return envelopedData.addRecipient(recipientCert, encryptionAlgorithm,
                                      keyAgreeEncryptionAlgorithm, keySize);
    }


    /**
     * Decrypts the symmetric content encryption key using the specified key.
     *
     * @param key the key used to decrypt the symmetric key.
     * @param keySize passed on to the underlying EnvelopedData object.
     *
     * @return the symmetric key.
     *
     * @exception SMimeException if there is no EnvelopedData included.
     */
    public SecretKey decryptSymmetricKey(Key key, int keySize)
        throws SMimeException, InvalidKeyException
    {
        if (envelopedData == null)
        {
            throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
        }
        return envelopedData.decryptSymmetricKey(key, keySize);
    }


    /**
     * Decrypts this object using <em>key</em> to get the symmetric key.
     *
     * @param key the Key used to decrypt the symmetric key.
     * @param keyIdentifier identifies the RecipientInfo to be used.
     *
     * @return the symmetric key.
     *
     * @exception SMimeException if there is no EnvelopedData included.
     */
    public SecretKey decryptSymmetricKey(Key key, KeyIdentifier keyIdentifier)
    {
        // No checked exception is declared, yet any exception, such as the SMimeException below,
        // escapes unchanged. Because the compiler sees none, callers must catch Exception to
        // handle them.
        try
        {
            if (envelopedData == null)
            {
                throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
            }
            return envelopedData.decryptSymmetricKey(key, keyIdentifier);
        }
        catch (Exception ex)
        {
            // sneakyThrow never returns; the throw only tells the compiler that this path ends.
            throw sneakyThrow(ex);
        }
    }


    /**
     * Decrypts this object using <em>key</em> to get the symmetric key.
     *
     * @param key the PrivateKey used to decrypt the symmetric key. Normally,
     * this is the private key associated with the specified certificate.
     * @param cert the (decryption) certificate whose corresponding RecipientInfo
     * will be used for decryption.
     *
     * @return the symmetric key.
     *
     * @exception SMimeException if there is no EnvelopedData included.
     */
    public SecretKey decryptSymmetricKey(Key key, X509Certificate cert)
        throws SMimeException, InvalidKeyException
    {
        if (envelopedData == null)
        {
            throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
        }
        return envelopedData.decryptSymmetricKey(key, cert);
    }


    /**
     * Returns an InputStream which can be used to read the decrypted content
     * of this object.
     *
     * @return the InputStream of the content.
     *
     * @exception IOException
     */
    public InputStream getContentInputStream()
            throws IOException
    {
        InputStream contentIn = null;
        // Without a data handler the decrypted envelope is streamed directly; otherwise the parsed
        // message is serialized again.
        if (dataHandler == null)
        {
            contentIn = envelopedData.getInputStream();
        }
        else
        {
            if (mimeMessage == null)
            {
                throw new NullPointerException("No message to read!");
            }

            // The writer needs its own thread: a piped stream blocks once its buffer is full, so
            // writing and reading on one thread would deadlock.
            ContentWriterThread contentWriter = null;
            try
            {
                PipedOutputStream destr = new PipedOutputStream();
                InputStream sourcer = new PipedInputStream(destr);
                contentWriter = new ContentWriterThread(mimeMessage, destr);
                contentWriter.start();
                contentIn = sourcer;
            }
            finally
            {
                if (contentWriter != null)
                {
                    // This check runs right after start, so only an error the writer has already
                    // recorded becomes an IOException here.
                    Throwable error = contentWriter.getError();
                    if (error != null)
                    {
                        throw new IOException("Error reading content: " + error.toString());
                    }
                }
            }
        }

        return contentIn;
    }

    /**
     * Gets the content as a DataHandler.
     *
     * @return the DataHandler.
     */
    public DataHandler getDataHandler()
    {
        try
        {
            // Decryption and parsing happen once, and the result is cached in mimeMessage and
            // dataHandler for later calls. The method returns null when there is no envelope or no
            // decrypted stream.
            if (dataHandler == null)
            {
                if (envelopedData != null)
                {
                    InputStream in = envelopedData.getInputStream();
                    if (in != null)
                    {
                        in = new BufferedInputStream(in);

                        // The stream is filtered only when a temp directory is configured.
                        if (SMimeParameters.hasTempDirectory())
                        {
                            try
                            {
                                in = SMimeUtil.filterStream(in);
                            }
                            catch (IOException ex)
                            {
                                // Wrapped as a MessagingException, which then leaves this method
                                // unchecked through sneakyThrow.
                                throw new MessagingException(ex.toString());
                            }
                        }

                        mimeMessage = new MimeMessage(null, in);
                        dataHandler = mimeMessage.getDataHandler();
                        // The new handler gets the command map that SMimeParameters configures.
                        SMimeParameters.setDataHandlerCommandMap(dataHandler);
                    }
                }
            }
            return dataHandler;
        }
        catch (Exception ex)
        {
            throw sneakyThrow(ex);
        }
    }


    /**
     * Gets the content encryption algorithm.
     *
     * @return the AlgorithmID (class AlgorithmID).
     */
    public AlgorithmID getEncryptionAlgorithm()
    {
        // Stays null when there is no envelope or the envelope carries no EncryptedContentInfo.
        AlgorithmID contentEncryptionAlgorithm = null;

        if (envelopedData != null) {
            EncryptedContentInfoStream encryptedContentInfo
                                    = envelopedData.getEncryptedContentInfo();
            if (encryptedContentInfo != null) {
                contentEncryptionAlgorithm = encryptedContentInfo
                                                 .getContentEncryptionAlgorithm();
            }
        }

        return contentEncryptionAlgorithm;
    }


    /**
     * Get the associated public key certificates or certificate revocation lists
     * (stored in an OriginatorInfo object) from this EncryptedContent.
     *
     * @return the certificates and crls used by the Originator of this EnvelopedData Object,
     * or null if there is no OriginatorInfo object.
     */
    public OriginatorInfo getOriginatorInfo() {
      OriginatorInfo result = null;

      if (envelopedData != null) {
        result = envelopedData.getOriginatorInfo();
      }

      return result;
    }


    /**
     * Gets the index of the corresponding RecipientInfo for the specified
     * certificate.
     *
     * @param decCert the certificate whose corresponding RecipientInfo index
     * is requested.
     *
     * @return the index of the RecipientInfo or -1 if there is no
     * EnvelopedData included.
     */
    public int getRecipientInfoIndex(X509Certificate decCert)
    {
        int index = -1;
        if (envelopedData != null)
        {
            index = envelopedData.getRecipientInfoIndex(decCert);
        }

        return index;
    }


    /**
     * Gets the array of RecipientInfo objects.
     *
     * @return the array of RecipientInfo objects.
     */
    public RecipientInfo[] getRecipientInfos()
    {
        RecipientInfo[] recipientInfos;
        if (envelopedData != null)
        {
            recipientInfos = envelopedData.getRecipientInfos();
        }
        else
        {
            // Returns an empty array rather than null, so callers can iterate without a check.
            recipientInfos = new RecipientInfo[0];
        }

        return recipientInfos;
    }


    /**
     * get the S/MIME type - in case of EncryptedContent this is always
     * "enveloped-data".
     *
     * @return a String containing "enveloped-data"
     */
    public String getSMimeType()
    {
        return "enveloped-data";
    }


    /**
     * Sets the encryption algorithm used to encrypt the content.
     *
     * @param encryptionAlgorithm the AlgorithmID (class AlgorithmID).
     * @param keyLength the key length in bits.
     *
     * @exception NoSuchAlgorithmException if the specified
     * encryptionAlgorithm is not supported;
     */
    public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm,
                                       int keyLength)
        throws NoSuchAlgorithmException
    {
        if (envelopedData == null) {
            envelopedData = new SMimeEncrypted();
        }

        envelopedData.setAlgorithm(encryptionAlgorithm, keyLength, null);
        dataSource = null;
    }


    /**
     * Sets the encryption algorithm used to encrypt the content and the symmetric key
     * to encrypt the content data.
     *
     * @param encryptionAlgorithm the AlgorithmID (class AlgorithmID).
     * @param key The symmetric key used to encrypt the content data.
     *
     * @exception NoSuchAlgorithmException if the specified
     * encryptionAlgorithm is not available;
     */
    public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm,
                                       SecretKey key)
        throws NoSuchAlgorithmException
    {
        if (envelopedData == null) {
            envelopedData = new SMimeEncrypted();
        }

        envelopedData.setAlgorithm(encryptionAlgorithm, key, null);
        dataSource = null;
    }


    /**
     * Set some headers that are specific for a given content-type.
     */
    public void setHeaders(Part part)
    {
      try
      {
        part.setDisposition("attachment");
        part.setFileName("smime.p7m");
        part.setHeader("Content-Transfer-Encoding", "base64");
      }
      catch (MessagingException ex)
      {
        throw new InternalErrorException(ex);
      }
    }


    /**
     * Set the OriginatorInfo object. The OriginatorInfo
     * object contains certificates and crls of the message originator.
     *
     * @param originatorInfo the new OriginatorInfo object.
     */
    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
      if(envelopedData == null) {
        envelopedData = new SMimeEncrypted();
      }
      envelopedData.setOriginatorInfo(originatorInfo);
      dataSource = null;
    }


    /**
     * Specifies the RecipientInfo objects, overwrites any previously set
     * RecipientInfo objects.
     *
     * @param recipientInfos the RecipientInfo array.
     */
    public void setRecipients(RecipientInfo[] recipientInfos)
    {
        if (envelopedData == null) {
            envelopedData = new SMimeEncrypted();
        }

        envelopedData.setRecipientInfos(recipientInfos);
        dataSource = null;
    }


    /**
     * set the S/MIME type - in case of EncryptedContent this is always
     * "enveloped-data".
     */
    public void setSMimeType()
    {
        // Requires contentTypeHeader to be set and overwrites any smime-type value already
        // present.
        contentTypeHeader.setParameter("smime-type", "enveloped-data");
    }


    /**
     * Sets up the encryption cipher for encrypting with the specified key.
     */
    public void setupCipher(Key key)
        throws SMimeException, InvalidKeyException
    {
        if (envelopedData == null) {
            throw new SMimeException("Cannot setup cipher; no EnvelopedData included");
        }

        // InvalidKeyException passes through unchanged; every other failure becomes an
        // SMimeException that holds only the text of the cause.
        try {
            envelopedData.setupCipher(key);
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SMimeException
                ("Cipher setup error: " + ex.toString());
        }
    }


    /**
     * Writes this SMIME-enveloped data object to the specified output stream.
     *
     * @param out the destination output stream.
     *
     * @exception IOException whenever there is a problem during write.
     */
    public void writeTo(OutputStream out)
        throws IOException, MessagingException
    {
        // A parsed object that no setter has touched is copied byte for byte through an 8192-byte
        // buffer, with no new encryption. If the source yields no stream, the encryption path
        // below is taken instead.
        if (dataSource != null) {
            InputStream dataIn = dataSource.getInputStream();
            if (dataIn != null) {
                try {
                    Utils.copyStream(dataIn, out, new byte[8192]);
                } finally{
                    if (dataIn != null) {
                        try {
                            dataIn.close();
                        } catch (IOException ex) { }
                    }
                }

                return;
            }
        }

        // Encrypting needs both the message to encrypt and an envelope that holds the algorithm
        // and recipients.
        if (dataHandler == null || mimeMessage == null) {
            throw new NullPointerException
                    ("Cannot send message! No content data available!");
        }
        if (envelopedData == null) {
            throw new NullPointerException
                    ("Cannot encrypt message! Missing encryption information (algorithm, recipientInfo...)");
        }

        try {
            // The cipher is prepared before the writer thread starts, so a setup failure leaves no
            // thread running.
            envelopedData.prepareCipher();
        } catch (NoSuchAlgorithmException ex) {
            throw new MessagingException
                ("Cannot encrypt message; cipher setup error: " + ex.toString());
        }

        // a separate thread writes the message into the pipe while the
        // EnvelopedData is read from the other end and written to the stream
        PipedOutputStream destr = new PipedOutputStream();
        InputStream sourcer = new PipedInputStream(destr);
        ContentWriterThread contentWriter = new ContentWriterThread(mimeMessage, destr);
        contentWriter.start();
        try
        {
            // The envelope reads the plaintext from the pipe while the writer thread fills it.
            envelopedData.setInputStream(sourcer);
            envelopedData.writeTo(out, encoding);
        }
        catch (Exception ex)
        {
            throw new MessagingException(ex.toString());
        }
        finally
        {
            if (sourcer != null)
            {
                try
                {
                    // Closing the reading end makes further writes by the writer thread fail
                    // instead of blocking after the envelope stops reading.
                    sourcer.close();
                } catch (IOException ex)
                {
                    // ignore
                }
            }
            if (contentWriter != null)
            {
                Throwable error = contentWriter.getError();
                if (error != null)
                {
                    // Because this is thrown from finally, a writer error replaces any exception
                    // raised in the try block.
                    throw new MessagingException(error.toString());
                }
            }
        }
    }

    /**
     * Throws the given exception unchanged, even if it is checked and not declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so a checked
        // exception is thrown without being declared. The return type lets callers write throw
        // sneakyThrow(ex).
        throw (T) thrown;
    }

} // class EncryptedContent
