/*
 * Holds revocation data in a format other than a plain CRL, as a java.security.cert.CRL made of an
 * object identifier naming the format and an ASN.1 value kept in an ASN1 wrapper. Each constructor
 * passes the format's short name up as the CRL type, stores the identifier and wraps the given
 * object, stream or bytes. getEncoded, toASN1Object and toString all read back from that one
 * wrapper.
 */
package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;

public class OtherRevocationInfo extends CRL implements ASN1Type
{

    ASN1     encoding;
    ObjectID format;

    public OtherRevocationInfo (ObjectID format, ASN1Object encoding)
    {
        // The format must be non-null, because its short name becomes the CRL type and this call
        // runs before the encoding null check.
        super(format.getShortName ());
        this.format = format;

        if (encoding == null)
            throw new NullPointerException (
                "OtherRevInfo must not be null!");

        this.encoding = new ASN1 (encoding);
    }


    public OtherRevocationInfo (ObjectID format, InputStream encoding)
    throws CodingException
    {
        super(format.getShortName ());
        this.format = format;

        if (encoding == null)
            throw new NullPointerException (
                "OtherRevInfo encoding must not be null!");

        try {
            this.encoding = new ASN1 (encoding);
        }
        catch (IOException ioEx) {
            // A failed stream read surfaces as a CodingException that keeps the message but not
            // the IOException as its cause.
            throw new CodingException (ioEx.getMessage ());
        }
    }


    public OtherRevocationInfo (ObjectID format, byte[] encoding)
    throws CodingException
    {
        super(format.getShortName ());
        this.format = format;

        if (encoding == null)
            throw new NullPointerException (
                "OtherRevInfo encoding must not be null!");

        this.encoding = new ASN1 (encoding);
    }



    public void decode (ASN1Object asn1)
    {
        // Only the encoding is replaced, so the format and the CRL type keep the values set by the
        // constructor.
        encoding = new ASN1 (asn1);
    }



    /**
     * Returns the encoded form of this CRL.
     *
     * @return  the encoded form of this CRL.
     */
    public byte[] getEncoded ()
    {
        return this.encoding.toByteArray ();
    }



    public ObjectID getOtherRevInfoFormat ()
    {
        return this.format;
    }



    /** Unsupported method. Always throws a RuntimeException. */
    public boolean isRevoked (Certificate cert)
    {
        throw new RuntimeException ("Method not supported!");
    }



    public ASN1Object toASN1Object ()
    {
        return this.encoding.toASN1Object ();
    }



    public String toString ()
    {
        return this.encoding.toString ();
    }

}
