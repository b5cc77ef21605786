package iaik.smime;

import iaik.cms.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 *
 * This object represents an S/MIME PKCS#10 CertRequest transmitted as
 * application/pkcs10
 *
 */
public class PKCS10Content
{

    //~ Static fields/initializers ---------------------------------------------

    private static boolean  debugMode = false;

    //~ Instance fields --------------------------------------------------------

    private  CertificateRequest  certRequest;
    private  ContentType         contentTypeHeader;

    //~ Static initializers ----------------------------------------------------

    static {
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    //~ Constructors -----------------------------------------------------------

    /**
     * Constructor.
     *
     * @param dataSource a data source from which the PKCS10 object can be read.
     *
     * @exception java.io.IOException if the request cannot be parsed.
     */
    public PKCS10Content(DataSource dataSource)
        throws IOException
    {
        // this() runs first, so parsed requests get the same content type header as new ones.
        this();

        InputStream is = dataSource.getInputStream();
        try {
            certRequest = new CertificateRequest(is);
        } catch (PKCSParsingException ex) {
            // Parse failures are reported as an IOException that keeps only the message.
            throw new IOException(ex.getMessage());
        } finally {
            is.close();
        }
    }

    /**
     * Constructor.
     */
    public PKCS10Content()
   {
     // The content type is application/ with SMimeParameters.pkcs10Type and name=smime.p10, and
     // getContentType returns it with these parameters.
     contentTypeHeader = new ContentType("application", SMimeParameters.pkcs10Type, null);
     contentTypeHeader.setParameter("name", "smime.p10");
   }

    //~ Methods ----------------------------------------------------------------



    /**
     * Get the CertRequest.
     *
     * @return the parsed CertRequest.
     *
     */
    public CertificateRequest getCertRequest() {
      // Returns null until a request is parsed or set.
      return certRequest;
    }

    /**
     * Return the ContentType as a String.
     *
     * @return the ContentType as a String
     */
    public String getContentType()
    {
        return contentTypeHeader.toString();
    }

    /**
     * Set CertRequest.
     *
     * @param certRequest the certRequest to be included.
     *
     */
    public void setCertRequest(CertificateRequest certRequest)
    {
      this.certRequest = certRequest;
    }

    /**
     * Set some headers that are specific for a given content-type.
     */
    public void setHeaders(Part part)
    {
      try
      {
        // Marks the part as an attachment named smime.p10 with base64 transfer encoding.
        part.setDisposition("attachment");
        part.setFileName("smime.p10");
        part.setHeader("Content-Transfer-Encoding", "base64");
      }
      catch (MessagingException ex)
      {
        // The MessagingException from Part becomes unchecked, so callers see no checked exception.
        throw new InternalErrorException(ex);
      }
    }


    /**
     * Writes this object to the specified output stream.
     *
     * @param out the destination output stream.
     *
     * @exception IOException whenever there is a problem during write.
     */
    public void writeTo(OutputStream out)
        throws IOException
    {
        // Requires a request to be set, since there is no null check.
        certRequest.writeTo(out);
    }

} // class PKCS10Content
