package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is a subclass of SMimeSigned that allows the detached body part to
 * be written before the signed data.
 */
public class JMailSMimeSigned extends SMimeSigned
{

    //~ Instance fields --------------------------------------------------------

    private  SMimeBodyPart  bodyPart;

    //~ Constructors -----------------------------------------------------------

    /**
     * @param data the input stream supplying the content of the CMS message.
     */
    public JMailSMimeSigned(InputStream data) throws IOException
    {
        super(data);
    }


    /**
     * @param data the input stream supplying the content of the CMS message.
     * @param blockSize the block size.
     */
    public JMailSMimeSigned(InputStream data, int blockSize)
    {
        super(data, blockSize);
    }


    /**
     * @param data the input stream supplying the content of the CMS message.
     * @param detachedAlgorithms the digest algorithms.
     */
    public JMailSMimeSigned(InputStream data, AlgorithmID[] detachedAlgorithms)
    {
        super(data, detachedAlgorithms);
    }


    //~ Methods ----------------------------------------------------------------

    /**
     * Set a SMimeBodyPart. In the case of JMailSMimeSigned, the SMimeBodyPart is written before the
     * signed data, unless it has been written already.
     *
     * @param bodyPart the part of the message to be signed.
     */
    void setBodyPart(SMimeBodyPart bodyPart)
    {
        // Package-private; writeTo writes this part ahead of the signed data unless it was written
        // already.
        this.bodyPart = bodyPart;
    }


    /**
     * Get this JMailSMimeSigned object as byte array.
     *
     * @return a byte array containing a DER representation of this SMimeSigned object.
     * @exception CMSException
     */
    public byte[] toByteArray()
            throws CMSException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeTo(out);
            return out.toByteArray();
        }
        catch(Exception ex)
        {
            // Only the message is kept; the type and stack trace of the cause are lost.
            throw new CMSException(ex.getMessage());
        }
    }

    /**
     * Write the signed data to the output stream.
     *
     * @param out OutputStream
     * @exception IOException
     */
    public void writeTo(OutputStream out) throws IOException
    {
        // Uses the current blockSize_, which writeTo(out, numBytes) updates.
        writeTo(out, blockSize_);
    }

    /**
     * Write the signed data to the output stream.
     *
     * @param out OutputStream
     * @param numBytes the size of a block into which the output stream
     * will be split.
     * @exception IOException
     */
    public void writeTo(OutputStream out, int numBytes)
            throws IOException
    {
        // Stored so that later calls to writeTo(out) and toByteArray use the same block size.
        blockSize_ = numBytes;

        try
        {
            // The part goes into the same stream first, and only once. Writing it computes the
            // message digests for the signed object it was built with, and the signed data below
            // depends on those digests.
            if (bodyPart != null && !bodyPart.isWritten())
            {
                bodyPart.writeTo(out);
            }
            super.writeTo(out, numBytes);
        }
        catch(Exception e)
        {
            // Any failure, including a MessagingException from the part, is reported as an
            // IOException that carries only the cause's text.
            throw new IOException(e.toString());
        }
    }

} // class JMailSMimeSigned
