package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * This class represents a certificate list according to CMS, carried
 * in a SignedData structure. It supports certificates, CRL's and
 * X.509 attribute certificates.
 *
 */
public class CMSCertList implements java.io.Serializable
{

  /**
   * CertList's debug switch. If true debug output is generated.
   */
  private static boolean debugMode
    = false;

  static {
    // Output is on only when both this switch and the DebugCMS switch are on. Since this field
    // starts as false, the result is false.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The SignedData type.
   */
  private SignedData signedData;

  /**
   * Constructs an empty CertList.
   */
  public CMSCertList() {
    // An empty list is a SignedData whose content type is data. Certificates and CRLs are then set
    // through the setters below.
    signedData = new SignedData(ObjectID.cms_data);
  } // CMSCertList()

  /**
   * Constructes a CMSCertList by parsing a CMSCertList.
   * @param in input stream with CMSCertList
   * @exception CMSParsingException if there was an error parsing the CMSCertList
   * @exception IOException if the CMSCertList could not be read
   */
  public CMSCertList(InputStream in)
    throws CMSParsingException, IOException
  {
    ContentInfo ci = new ContentInfo(in);
    // The stream must hold a ContentInfo whose content is SignedData. Any other content makes this
    // cast throw ClassCastException.
    signedData = (SignedData)ci.getContent();
  } // CMSCertList(InputStream)

  /**
   * Returns the X.509 attribute certificates in this CMSCertList.
   * @return the attribute certificates in this CMSCertList.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return signedData.getAttributeCertificates();
  } // getAttributeCertificates()

  /**
   * Returns the certificate revocation lists in this CMSCertList.
   * @return the certificate revocation lists in this CMSCertList.
   */
  public X509CRL[] getCRLList() {
    return signedData.getCRLs();
  } // getCRLList()

  /**
   * Returns the certficates in this CMSCertList.
   * @return the certificates in this CMSCertList.
   * @see #getX509Certificates()
   */
  public Certificate[] getCertificateList() {
    return signedData.getCertificates();
  } // getCertificateList()

  /**
   * Returns the certificate set in this CMSCertList.
   * @return the certificate set in this CMSCertList.
   * @see #getCertificateList()
   * @see #setCertificateList(CertificateSet)
   */
  public CertificateSet getCertificateSet ()
  {
    return signedData.getCertificateSet();
  } // getCertficateSet()

  /**
   * Returns the X.509 certficates in this CMSCertList.
   * @return the X.509 certificates in this CMSCertList.
   * @see #getCertificateList()
   * @see #setCertificateList(CertificateSet)
   */
  public X509Certificate[] getX509Certificates ()
  {
    return signedData.getX509Certificates();
  } // getX509Certificates()

  /** Set certificate revocation lists to this CMSCertList.
   * <em>Any</em> existing certificate revocaton list will be replaced by these new ones.
   * @param CRLs certificate revocation lists to set to this CMSCertList.
   */
  public void setCRLList(X509CRL[] CRLs) {
    // Replaces the CRLs held by the SignedData; it does not append to them.
    signedData.setCRLs(CRLs);
  }

  /**
   * Sets the certificates of this CMSCertList.
   * <em>Any</em> existing certificate will be replaced by these.
   * @param certificates are the certificates to set.
   * @see #setCertificateList(Certificate[])
   */
  public void setCertificateList(CertificateSet certificates) {
    // Replaces the certificates held by the SignedData; it does not append to them.
    signedData.setCertificateSet(certificates);
  }

  /**
   * Sets the certificates of this CMSCertList.
   * <em>Any</em> existing certificate will be replaced by these.
   * @param certificates are the certificates to set.
   * @see #setCertificateList(CertificateSet)
   */
  public void setCertificateList(Certificate[] certificates) {
    signedData.setCertificates(certificates);
  }

  /**
   * Produces the encoding of this CMSCertList.
   * @return a byte array containing the encoded representation of this CMSCertList.
   * @exception CMSException If an error occurs during encoding.
   */
  public byte[] toByteArray() throws CMSException {
    // A new ContentInfo is wrapped around the SignedData on each call rather than kept between
    // calls.
    ContentInfo ci = new ContentInfo(signedData);
    return ci.toByteArray();
  } // toByteArray()

  /**
   * Returns a string containing information about
   * the contents of this CMSCertList.
   * @return A string representation of the contents of this CMSCertList.
   */
  public String toString() {
    return signedData.toString();
  } // toString()

  /**
   * Outputs the DER encoded form of this CMSCertList to the given
   * output stream.
   * @param out the stream where to write the encoded list.
   * @exception IOException If an error occurs during writing.
   * @see #toByteArray()
   */
  public void writeTo(OutputStream out) throws IOException {
    // encode signedData as ContentInfo
    try{
      // Built the same way as in toByteArray, but written straight to the stream. A CMSException
      // is turned into an IOException that carries only its text.
      ASN1Object tmpObj = new ContentInfo(this.signedData).toASN1Object();
      DerCoder.encodeTo(tmpObj, out);
    } catch(CMSException pke) {
      // convert CMSException to IOException
      throw new IOException(pke.toString());
    }
  } // writeTo()

} // CMSCertList
