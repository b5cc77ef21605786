package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * Specifies CMS OriginatorInfo data type:
 * <code><pre>
 *
 * OriginatorInfo ::= SEQUENCE {
 *   certs         [0] IMPLICIT CertificateSet OPTIONAL,
 *   crls          [1] IMPLICIT RevocationInfoChoices OPTIONAL }
 * </pre></code>
 */
public class OriginatorInfo {

  /**
   * The certificates to be included in the OriginatorInfo.
   * It may contain X.509 certificates and attribute certificates
   * but also other objects and is therefore implemented in an own class: {@link CertificateSet CertificateSet}.
   */
  private CertificateSet certificateSet_;

  /**
   * The CRLs to be included in the OriginatorInfo.
   */
  private RevocationInfoChoices  revocationInfoChoices_;


 /**
  * Creates an empty OriginatorInfo.
  * Afterwards it may be initialized by calling the <code>decode</code> method.
  */
  public OriginatorInfo()
  {
    // Both parts start empty rather than null, so the query methods work before decode. Absent
    // optional fields keep these empty defaults.
    certificateSet_ = new CertificateSet();
    revocationInfoChoices_ = new RevocationInfoChoices();
  }


 /**
  * Creates and initializes the OriginatorInfo by decoding an
  * ASN1 data structure.
  *
  * @param asn1   the ASN1 data structure representing the OriginatorInfo
  *
  * @exception CMSParsingException  if the data cannot be parsed.
  * @see #decode(ASN1Object)
  */
  public OriginatorInfo(ASN1Object asn1) throws CMSParsingException
  {
    this();
    decode(asn1);
  }


 /**
  * Creates and initializes the OriginatorInfo by decoding the contents of the
  * given InputStream.
  *
  * @param in   the InputStream to read the DER-encoded OriginatorInfo from.
  *
  * @exception IOException  if the stream cannot be decoded.
  * @see #decode(InputStream)
  * @see iaik.asn1.DerInputStream
  */
  public OriginatorInfo(InputStream in) throws IOException
  {
    this();
    decode(in);
  }


  /**
   * Returns <code>true</code> if the OriginatorInfo
   * contains one or more CRLs.
   *
   * @return <code>true</code> if the OriginatorInfo contains one or more CRLs <br>
   *         <code>false</code> if not
   */
  public boolean containsCRLs()
  {
    return !revocationInfoChoices_.isEmpty();
  }


  /**
   * Returns <code>true</code> if the OriginatorInfo
   * contains one or more Certificates.
   *
   * @return <code>true</code> if the OriginatorInfo contains one or more Certificates <br>
   *         <code>false</code> if not
   */
  public boolean containsCertificates()
  {
    return !certificateSet_.isEmpty();
  }


 /**
  * Decodes the ASN.1 object into a OriginatorInfo.
  *
  * @param asn1   the ASN1 data structure representing the OriginatorInfo.
  *
  * @exception CMSParsingException  if the data cannot be parsed.
  * @see #toASN1Object
  */
  public void decode (ASN1Object asn1) throws CMSParsingException
  {
    // The ASN.1 object goes through a DER round trip so that all parsing runs through the stream
    // decoder. A null encoding is rejected here.
    byte[] encoded = DerCoder.encode(asn1);
    if (encoded == null) {
      throw new CMSParsingException("Cannot decode OriginatorInfo!");
    }
    try {
      this.decode(new ByteArrayInputStream(encoded));
    }
    catch (Exception ex) {
      // Any parsing error is reported as a CMSParsingException that keeps only the original
      // message.
      throw new CMSParsingException(ex.getMessage());
    }
  }


 /**
  * Reads the contents of the InputStream, and fills the OriginatorInfo from it.
  * Consider using the DerInputStream because it has been optimized for decoding DER.
  *
  * @param in   the InputStream to read the DER-encoded OriginatorInfo from.
  *
  * @exception IOException  if the stream cannot be decoded.
  * @see iaik.asn1.DerInputStream
  */
  public void decode (InputStream in) throws IOException
  {
    // Plain streams are wrapped because readSequence and the context-specific reads exist only on
    // DerInputStream.
    if (!(in instanceof DerInputStream)) {
      // conversion into DerInputStream
      in = new DerInputStream(in);
    }

    DerInputStream derIn = ((DerInputStream)in).readSequence();
    int implTag;

    try {
      // Reads every context-specific component in order. A repeated tag replaces the set read
      // earlier, and a missing tag leaves the empty default in place.
      while (derIn.nextIsContextSpecific()) {
        implTag = derIn.readContextSpecific(17);
        switch (implTag) {
          case 0: // [0] CertificateSet OPTIONAL
            certificateSet_ = new CertificateSet(derIn);
            break;

          case 1: // [1] RevocationInfoChoices OPTIONAL
            revocationInfoChoices_ = new RevocationInfoChoices(derIn);
            break;

          // Only tags 0 and 1 are allowed. Any other tag rejects the whole structure and reaches
          // the caller as an IOException.
          default:
            throw new CMSParsingException("Invalid implicit tag " + implTag + "!");
        }
      }
    }
    catch (CMSParsingException ex) {
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }


 /**
  * Returns the AttributeCertificates.
  *
  * @return the AttributeCertificates
  * @see iaik.x509.attr.AttributeCertificate
  * @see #setCertificates
  */
  public AttributeCertificate[] getAttributeCertificates()
  {
    return certificateSet_.getAttributeCertificates();
  }


 /**
  * Returns the CRLs.
  *
  * @return the CRLs
  * @see iaik.x509.X509CRL
  * @see #setCRLs
  */
  public X509CRL[] getCRLs()
  {
    return revocationInfoChoices_.getX509CRLs();
  }


 /**
  * Returns the Certificate for the given CertificateIdentifier.
  *
  * @param identifier the CertificateIdentifier to locate the Certificate
  * @return the requested Certificate
  *
  * @exception CMSException if the requested Certificate cannot be found
  * @see #getCertificates
  */
  public X509Certificate getCertificate(CertificateIdentifier identifier) throws CMSException
  {
    // A null set is treated as holding no certificates.
    if (certificateSet_ == null) {
      throw new CMSException("Certificate not found!");
    }
    // A failed lookup raises the same exception as a missing set, so this method never returns
    // null.
    X509Certificate cert = certificateSet_.getX509Certificate(identifier);
    if (cert == null) {
      throw new CMSException("Certificate not found!");
    }
    return cert;
  }


 /**
  * Get the certificate set containing all certificates and attribute certificates.
  *
  * @return the certificate set.
  */
  public CertificateSet getCertificateSet()
  {
    return certificateSet_;
  }

 /**
  * Returns a Certificate array containing all certificates of the certificate set.
  *
  * @return the requested Certificates.
  * @see iaik.x509.X509Certificate
  * @see iaik.x509.attr.AttributeCertificate
  * @see #setCertificates
  */
  public Certificate[] getCertificates()
  {
    return certificateSet_.getCertificates();
  }


 /**
  * Returns the OtherCertificates. OtherCertificates are used if the certificates are
  * not X.509 certificates or attribute certificates.
  *
  * @return the OtherCertificates
  * @see OtherCertificate
  */
  public OtherCertificate[] getOtherCertificates()
  {
    return certificateSet_.getOtherCertificates();
  }


 /**
  * Returns the OtherRevocationInfos. OtherRevocationInfos are used if the info is
  * not an X.509 CRL.
  *
  * @return the OtherRevocationInfos
  * @see OtherRevocationInfo
  */
  public OtherRevocationInfo[] getOtherRevocationInfos()
  {
    return revocationInfoChoices_.getOtherRevocationInfos();
  }


  /**
   * Get the revocation info choices.
   * 
   * @return The revocation info choices.
   */
  public RevocationInfoChoices getRevocationInfoChoices() 
  {
    return revocationInfoChoices_;
  }
  

 /**
  * Returns the X509Certificates.
  *
  * @return the X509Certificates
  * @see iaik.x509.X509Certificate
  */
  public X509Certificate[] getX509Certificates()
  {
    return certificateSet_.getX509Certificates();
  }


 /**
  * Checks if this OriginatorInfo contains any CRL or certificate.
  *
  * @return <code>true</code> if it is empty, <code>false</code> if not.
  */
  public boolean isEmpty()
  {
    return certificateSet_.isEmpty() && revocationInfoChoices_.isEmpty();
  }

 /**
  * Sets the CRLs.
  *
  * @param crls the CRLs to be stored in the OriginatorInfo
  * @see iaik.x509.X509CRL
  * @see #getCRLs
  */
  public void setCRLs(X509CRL[] crls)
  {
    // A null or empty array clears every revocation info instead of storing an empty array.
    if (crls == null || crls.length == 0) {
      revocationInfoChoices_.removeAllRevocationInfos();
    }
    else {
      revocationInfoChoices_.setRevocationInfos(crls);
    }
  }


 /**
  * Set the certificate set.
  *
  * @param set the new certificate set.
  */
  public void setCertificateSet(CertificateSet set)
  {
    // Null is replaced by an empty set, so this method never leaves the field null.
    certificateSet_ = (set != null) ? set : new CertificateSet();
  }


 /**
  * Sets the Certificates.
  *
  * @param certs the Certificates to be stored in the OriginatorInfo.
  * @see iaik.x509.X509Certificate
  * @see iaik.x509.attr.AttributeCertificate
  * @see #getCertificates
  */
  public void setCertificates(Certificate[] certs)
  {
    certificateSet_.setCertificates(certs);
  }


  /**
   * Sets the RevocationInfoChoices of this OriginatorInfo.
   * OtherRevocationInfos are used if the info is not an X.509 CRL.
   * Passing <code>null</code> will remove all RevocationInfos.
   *
   * @param choices The RevocationInfoChoices to set
   */
  public void setRevocationInfoChoices(RevocationInfoChoices choices) 
  {
    // Null empties the current object and keeps it, so this method never leaves the field null. A
    // non-null argument is stored by reference.
    if (choices == null) {
      revocationInfoChoices_.removeAllRevocationInfos();
    }
    else {
      revocationInfoChoices_ = choices;
    }
  }


 /**
  * Encodes the OriginatorInfo as an ASN1Object.
  *
  * @return the encoded OriginatorInfo.
  * @exception CMSException if the info cannot be encoded.
  * @see #decode(ASN1Object)
  */
  public ASN1Object toASN1Object() throws CMSException
  {
    ConstructedType originatorInfo = new SEQUENCE();

    try {
      // Empty parts are left out, so an info holding nothing encodes as an empty SEQUENCE. The
      // flag marks the [0] and [1] tags as IMPLICIT, as in the syntax above.
      if (certificateSet_ != null && !certificateSet_.isEmpty()) {
        originatorInfo.addComponent(new CON_SPEC(0, certificateSet_.toASN1Object(), true));
      }
      if (revocationInfoChoices_ != null && !revocationInfoChoices_.isEmpty()) {
        originatorInfo.addComponent(new CON_SPEC(1, revocationInfoChoices_.toASN1Object(), true));
      }
    }
    catch (CodingException ex) {
      // Wrapped because toASN1Object only declares CMSException.
      throw new CMSException(ex.toString());
    }

    return originatorInfo;
  }


 /**
  * Returns a String representation of an OriginatorInfo.
  *
  * @return the String representation of an OriginatorInfo.
  */
  public String toString()
  {
    StringBuffer strBuff = new StringBuffer();

    // The two parts are appended with no separator between them.
    if (certificateSet_ != null) {
      strBuff.append(certificateSet_);
    }
    if (revocationInfoChoices_ != null) {
      strBuff.append(revocationInfoChoices_);
    }

    return strBuff.toString();
  }


 /**
  * Encodes the OriginatorInfo and writes it to a stream.
  *
  * @param out   the stream to write.
  *
  * @exception IOException if the info cannot be written.
  * @see #toASN1Object
  */
  public void writeTo (OutputStream out) throws IOException
  {
    try {
      // The CMSException is converted because writeTo only declares IOException.
      DerCoder.encodeTo(this.toASN1Object(), out);
    }
    catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }


  private static boolean debugEnabled = false;

  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }
}
