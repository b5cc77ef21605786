package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DebugCMS;
import iaik.cms.OutputStreamHashEngine;
import iaik.cms.SecurityProvider;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * This class is a modification of MimeBodyPart. It calculates the message digests
 * while the part is written; in addition, it takes canonicalization into account.
 */
public class SMimeBodyPart extends MimeBodyPart
{

    //~ Static fields/initializers ---------------------------------------------

    private static boolean  debugMode = false;

    //~ Instance fields --------------------------------------------------------

    private  boolean          canonicalizing;
    private  boolean          checkSMime;
    private  Canonicalizer    canonicalizer;
    private  JMailSMimeSigned signed = null;
    private  boolean          written = false;

    //~ Static initializers ----------------------------------------------------

    static {
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    //~ Constructors -----------------------------------------------------------

    /**
     * Construct a SMimeBodyPart.
     */
    public SMimeBodyPart()
    {
        canonicalizing = true;
        // Read once at construction, so later changes to the global setting do not affect existing
        // parts.
        checkSMime = SMimeParameters.getCheckForSMimeParts();
    }


    /**
     * Constructor.
     *
     * @param dh the DataHandler
     * @param signed the signed object whose message digests are calculated
     * while this part is written.
     */
    SMimeBodyPart (DataHandler     dh,
                   JMailSMimeSigned signed)
    {
        canonicalizing = true;
        this.signed = signed;
        // Assigned directly, which bypasses the multipart check in setDataHandler; the command map
        // is still set.
        this.dh = dh;
        SMimeParameters.setDataHandlerCommandMap(dh);
        checkSMime = SMimeParameters.getCheckForSMimeParts();
    }


    /**
     * Constructor.
     *
     * @param headers the headers of the MIME body.
     * @param data the contents of the MIME body.
     */
    public SMimeBodyPart (InternetHeaders headers, byte[] data) throws MessagingException
    {
        super(headers, data);
        canonicalizing = true;
        checkSMime = SMimeParameters.getCheckForSMimeParts();
    }


    //~ Methods ----------------------------------------------------------------

    /**
     * By default, the setting is taken from SMimeParameters.getCheckForSMimeParts().
     * You may overwrite that by calling checkForSMimeParts(false).
     *
     * @param check if true, check every object passed to setDataHandler.
     */
    public void checkForSMimeParts(boolean check){
      checkSMime = check;
    }

    /**
     * Return true if the part has been written already to a stream.
     */
    boolean isWritten(){
      return written;
    }


    /**
     * Set a canonicalizer.
     *
     * @param canonicalizer a new canonicalizer
     */
    void setCanonicalizer(Canonicalizer canonicalizer){
      this.canonicalizer = canonicalizer;
    }

    /**
     * Set the content as a <code>DataHandler</code>.
     * <p/>
     * If checking is enabled and the content type is multipart, a plain
     * MimeMultipart content is rejected.
     * <p/>
     * A null DataHandler is ignored.
     *
     * @param  dh the DataHandler object
     * @exception javax.mail.MessagingException
     */
    public void setDataHandler(DataHandler dh) throws MessagingException
    {
      // A null handler leaves the current content untouched.
      if(dh != null){
        SMimeParameters.setDataHandlerCommandMap(dh);
        if (checkSMime)
        {
          // The check uses this part's Content-Type header rather than the handler's type, so it
          // applies only when the header already says multipart.
          String type = getContentType();
          if (type != null && type.startsWith("multipart"))
          {
            Object obj = null;
            try
            {
              obj = dh.getContent();
            }
            catch(IOException ex)
            {
              throw new MessagingException("Error accessing content of DataHandler: " + ex.toString());
            }

            if (obj instanceof MimeMultipart)
            {
              // The SignedContent and SMimeMultipart subclasses are accepted; only a plain
              // MimeMultipart is rejected.
              if (!(obj instanceof SignedContent || obj instanceof SMimeMultipart))
              {
                throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
              }
            }
          }
        }
        super.setDataHandler(dh);
      }
    }


    /**
     * Write the body to the given stream. If signing, run it through the
     * hash engines first. If canonicalizing, canonicalize the content.
     *
     * @param out the output stream to write to.
     *
     * @exception IOException when an IO error occured during write.
     * @exception javax.mail.MessagingException
     */
    public void writeTo(OutputStream out)
        throws IOException, javax.mail.MessagingException
    {
        // Set before writing, so a part whose write fails still counts as written and
        // JMailSMimeSigned will not write it again.
        written = true;
        if(!canonicalizing){
          super.writeTo(out);
          return;
        }

        if(canonicalizer == null){
          // Chosen lazily, so a canonicalizer given through setCanonicalizer before writing takes
          // precedence.
          canonicalizer = SMimeParameters.getCanonicalizer();
        }

        String type = getContentType();
        String encoding = null;
        try
        {
          if (signed != null)
          {
            AlgorithmID[] digestAlgs = signed.getDigestAlgorithms();
            OutputStreamHashEngine[] hasher = new OutputStreamHashEngine[digestAlgs.length];
            SecurityProvider sProv = SecurityProvider.getSecurityProvider();
            // Each hash engine wraps the stream built so far, so every byte passes through all
            // digests. With two algorithms, out ends up as engine 1 over a buffer over engine 0
            // over a buffer over the caller's stream.
            for (int i = 0; i < digestAlgs.length; i++)
            {
              hasher[i] = sProv.getOutputStreamHashEngine(digestAlgs[i], new BufferedOutputStream(out));
              out = hasher[i].getOutputStream();
            }
            // Multipart content is written here without the canonicalizer.
            if (type != null && type.startsWith("multipart"))
            {
                super.writeTo(out);
            }
            else
            {
              // take the content-transfer-encoding into account
              encoding = getEncoding();

              super.writeTo(canonicalizer.canonicalizeOutputStream(out, type, encoding));
            }

            // Digests are read only after the whole part has been written, and one is stored per
            // algorithm in the order getDigestAlgorithms returns them.
            for (int i = 0; i < hasher.length; i++)
            {
              signed.clearSignatures(false, true);
              signed.setMessageDigest(digestAlgs[i], hasher[i].getHash());
            }
          }
          else
          {
            // take the content-transfer-encoding into account
            encoding = getEncoding();

            super.writeTo(canonicalizer.canonicalizeOutputStream(new BufferedOutputStream(out), type, encoding));
          }
        }
        catch (NoSuchAlgorithmException ex)
        {
          // A digest algorithm that the signed object names but the provider lacks is reported as
          // an unchecked error.
          throw new InternalErrorException(ex);
        }
    }

} // class SMimeBodyPart
