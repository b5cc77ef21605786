/*
 * Collects revocation and certificate data for a signature. addBytesAs turns a byte array into an
 * IAIK CRL, OCSP response or certificate, chosen by a PDF name, and appends it to one of three
 * lists. The lists start empty and can be swapped through the setters. addBytesAs reaches them
 * through the getters, so it appends to whichever list is current.
 */
package pl.pelritec.signature;

import com.lowagie.text.pdf.PdfName;

import iaik.x509.ocsp.OCSPResponse;

import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOExceptionWithCause;

public class ValidationData
{
    /**
     * Plural keys; each selects the same decoder as its singular partner below.
     */
    public static final PdfName OBJECT_CRLS = new PdfName("CRLs");
    public static final PdfName OBJECT_OCSPS = new PdfName("OCSPs");
    public static final PdfName OBJECT_CERTIFCIATES = new PdfName("Certs");

    public static final PdfName OBJECT_CERTIFCIATE = new PdfName("Cert");
    public static final PdfName OBJECT_CRL = new PdfName("CRL");
    public static final PdfName OBJECT_OCSP = new PdfName("OCSP");

    public static final PdfName OBJECT_VRI = new PdfName("VRI");
    public static final PdfName OBJECT_DSS = new PdfName("DSS");

    private List<X509CRL> crlList = new ArrayList<X509CRL>();
    private List<OCSPResponse> ocspList = new ArrayList<OCSPResponse>();
    private List<X509Certificate> certList = new ArrayList<X509Certificate>();

    public void addBytesAs(byte[] bytes, PdfName objectType) throws IOExceptionWithCause
    {
	if(objectType.equals(OBJECT_CRLS) || objectType.equals(OBJECT_CRL))
	{
	    try
	    {
		// IAIK's CRL class extends the JDK X509CRL, so it fits the list; any decoding failure is
		// rethrown as an IOException.
		this.getCrlList().add(new iaik.x509.X509CRL(bytes));
	    }
	    catch(Exception e)
	    {
		throw new IOExceptionWithCause("Error decoding CRL list", e);
	    }
	}
	else
		if(objectType.equals(OBJECT_OCSPS) || objectType.equals(OBJECT_OCSP))
		{
		    try
		    {
			OCSPResponse response = new OCSPResponse(bytes);
			this.getOcspList().add(response);
		    }
		    catch(Exception e)
		    {
			throw new IOExceptionWithCause("Error decoding OCSP Response", e);
		    }
		}
		else if(objectType.equals(OBJECT_CERTIFCIATES) || objectType.equals(OBJECT_CERTIFCIATE))
		{
		    try
		    {
			// Only CertificateException is wrapped here; other exceptions from decoding pass
			// through unchanged.
			this.getCertList().add(new iaik.x509.X509Certificate(bytes));
		    }
		    catch(CertificateException e)
		    {
			throw new IOExceptionWithCause("Error decoding certificate", e);
		    }
		}
		else
		{
		    // Names outside the six accepted ones are rejected rather than ignored.
		    throw new IllegalArgumentException("Unsupported object type: " + objectType);
		}
    }

    /**
     * Replaces the list reference, so later addBytesAs calls append to the caller's list.
     */
    public void setCrlList(List<X509CRL> crlList)
    {
        this.crlList = crlList;
    }

    public List<X509CRL> getCrlList()
    {
        return crlList;
    }

    public void setOcspList(List<OCSPResponse> ocspList)
    {
        this.ocspList = ocspList;
    }

    public List<OCSPResponse> getOcspList()
    {
        return ocspList;
    }

    public void setCertList(List<X509Certificate> certList)
    {
        this.certList = certList;
    }

    public List<X509Certificate> getCertList()
    {
        return certList;
    }

}
