package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * This class implements the SignedData type for MIME based S/MIME content.
 * See the description of <code>SignedDataStream</code> for the
 * available modes.
 */
public class SMimeSigned extends SignedDataStream {


    /**
     * Debug flag; only set if the CMS debug mode is enabled as well.
     */
    private static boolean debug = false;

    static {
        debug = DebugCMS.getDebugMode() && debug;
    }
    
	/**
	 * Local block size; not read by this class.
	 */
	private int blockSize = 0;

	/**
	 * Intentionally private; not used.
	 */
	private SMimeSigned() {
	  // not used
	}

	/**
	 * Constructs a new S/MIME SignedData object from the given
	 * input stream. The stream must contain an S/MIME SignedData message
	 * in DER encoded form. This constructor calls <code>decode</code>
	 * with the given InputStream as parameter.
	 *
	 * @param in the DER encoded S/MIME SignedData data to decode
	 *
	 * @exception IOException if an error occurs while reading
	 * the signed data from the InputStream <code>in</code> (for example,
	 * if the data does not conform to the S/MIME syntax)
	 */
	public SMimeSigned(InputStream in)
    throws IOException {
	  // The private constructor gives an empty object for decode to fill.
	  this();
	  try {
        decode(in);
      } catch (CMSException ex) {
        // Only the CMSException's text is kept; the exception itself is not chained.
        throw new IOException(ex.toString());
      }

	}


	/**
     * Creates a new S/MIME SignedData object and prepares it for signing.
     *
     * @param in the input stream to read the content from
     * @param mode the S/MIME SignedData mode
     */
    public SMimeSigned(InputStream in, int mode)
    {
      super(in, mode);
    }

    /**
     * Creates a new S/MIME SignedData object and prepares it for signing.
     *
     * @param in the input stream to read the content from
     * @param contentType the mandatory object identifier that
     *        describes the "inner" content.
     *        Usually, this is the object identifier "data".
     * @param mode the S/MIME SignedData mode
     */
    public SMimeSigned(InputStream in, ObjectID contentType, int mode)
    {
      super(in, contentType, mode);
    }

    /**
	 * Creates a new S/MIME SignedData object and prepares it for signing.
	 *
	 * @param in the input stream to read the content from
	 * @param digestAlgorithms the digest algorithms to use
	 */
	public SMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms)
	{
	  super(in, digestAlgorithms);
	}

	/**
	 * This method uses the given signer information to construct a signer
	 * to add to this SignedData object, without standard attributes.<BR>
	 * <em>Signer</em> objects contain the information (issuer name, serial
	 * number, signature, etc., see <code>SignerInfo</code>) required by
	 * the verifying entity to verify the signature on the message.
	 *
	 * @param key The private key to use for signing
	 * @param signerCertIdentifier The identifier of the certificate containing
	 * the public key that corresponds to this signer.
	 *
	 * @exception NoSuchAlgorithmException if the requested algorithm is not
	 * supported
	 */
	public void addSigner(PrivateKey key, IssuerAndSerialNumber
                          signerCertIdentifier)
    throws NoSuchAlgorithmException {

	  // A null argument with a false flag resolves to the CertificateIdentifier overload:
	  // algorithms come from the key and there is no issuer reference.
	  addSigner(key, signerCertIdentifier, null, false);
	}


	/**
	 * This method uses the given signer information and algorithms to
	 * construct a signer to add to this SignedData object.<BR>
	 * <em>Signer</em> objects contain the information (issuer name, serial
	 * number, signature, etc., see <code>SignerInfo</code>) required by
	 * the verifying entity to verify the signature on the message.
	 *
	 * @param key The private key to use for signing
	 * @param signerCertIdentifier The identifier of the certificate containing
	 * the public key that corresponds to this signer.
	 * @param digestAlgorithm the digest algorithm
	 * @param signatureAlgorithm the signature algorithm.
	 *
	 * @exception NoSuchAlgorithmException if the digest algorithm or the
	 * signature algorithm is not supported
	 */
	public void addSigner(PrivateKey key,
						  IssuerAndSerialNumber signerCertIdentifier,
						  AlgorithmID digestAlgorithm,
						  AlgorithmID signatureAlgorithm)
    throws NoSuchAlgorithmException {

	  // Delegates with no issuer reference and the flag false.
	  addSigner(key, signerCertIdentifier, digestAlgorithm, signatureAlgorithm,
      			    null, false);
	}

    /**
     * This method uses the given signer information and algorithms to
     * construct a signer to add to this SignedData object.<BR>
     * <em>Signer</em> objects contain the information (issuer name, serial
     * number, signature, etc., see <code>SignerInfo</code>) required by
     * the verifying entity to verify the signature on the message.
     *
     * @param key The private key to use for signing
     * @param signerCertIdentifier The identifier of the certificate containing
     * the public key that corresponds to this signer.
     * @param digestAlgorithm the digest algorithm
     * @param signatureAlgorithm the signature algorithm.
     * @param issuerCertIdentifier an issuer certificate reference to be used for
     *                         the signed attributes (may be <code>null</code>)
     * @param addStandardAttributes passed on to the creation of the
     * standard signed attributes
     * @exception NoSuchAlgorithmException if the requested algorithm is not
     * supported
     */
    public void addSigner(PrivateKey key,
                          IssuerAndSerialNumber signerCertIdentifier,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          CertificateIdentifier issuerCertIdentifier,
                          boolean addStandardAttributes)
      throws NoSuchAlgorithmException
    {
      // The SignerInfo must exist first, because the standard attributes need its digest
      // algorithm.
      SignerInfo signerInfo = new SignerInfo(signerCertIdentifier,
        digestAlgorithm, signatureAlgorithm, key);

      addStandardAttributes(signerInfo, null, issuerCertIdentifier,
        addStandardAttributes);

      // Attributes are set before the SignerInfo is added, so they are covered by the signature.
      addSignerInfo(signerInfo);
    }

	/**
	 * This method uses the given signer information to construct a signer to
	 * add to this SignedData object. This method is used to include some
	 * user-defined signed attributes.<br>
	 * <em>Signer</em> objects contain the information (issuer name, serial
	 * number, signature, etc., see <code>SignerInfo</code>) required by the
	 * verifying entity to verify the signature on the message.
	 *
	 * @param key The private key to use for signing
	 * @param signerCertIdentifier The identifier of the certificate containing
	 * the public key that corresponds to this signer.
	 * @param digestAlgorithm the digest algorithm
	 * @param signatureAlgorithm the signature algorithm.
	 * @param signedAttributes the signed attributes to set
	 *
	 * @exception NoSuchAlgorithmException if the requested algorithm is not
	 * supported
	 */
	public void addSigner(PrivateKey key,
						  IssuerAndSerialNumber signerCertIdentifier,
						  AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
            			  Attribute[] signedAttributes)
      throws NoSuchAlgorithmException
    {
      SignerInfo si = new SignerInfo(signerCertIdentifier,
                              digestAlgorithm, signatureAlgorithm, key);
      // The given attributes are the only signed attributes; no standard attributes are added in
      // this overload.
      si.setSignedAttributes(signedAttributes);

      addSignerInfo(si);
	}

	/**
	 * This method uses the given signer information to construct a signer to
	 * add to this SignedData object. The signature algorithm is derived from
	 * the specified private key. <BR>
	 * <em>Signer</em> objects contain the information (issuer name, serial
	 * number, signature, etc., see <code>SignerInfo</code>) required by
	 * the verifying entity to verify the signature on the message.
	 *
	 * @param key The private key to use for signing
	 * @param signerCertIdentifier The identifier of the certificate containing
	 * the public key that corresponds to this signer.
     * @param issuerCertIdentifier an issuer certificate reference to be used for
     *                         the signed attributes (may be <code>null</code>)
     * @param addStandardAttributes passed on to the creation of the
     * standard signed attributes
	 *
	 * @exception NoSuchAlgorithmException if the requested algorithm is not
	 * supported
	 */
	public void addSigner(PrivateKey key,
						  IssuerAndSerialNumber signerCertIdentifier,
                          CertificateIdentifier issuerCertIdentifier,
                          boolean addStandardAttributes)
      throws NoSuchAlgorithmException
    {
	  // No digest or signature algorithm is given, so the SignerInfo derives them from the key.
	  SignerInfo si = new SignerInfo(signerCertIdentifier, null, key);
      // The flag is passed on even when the issuer reference is null, unlike the X509Certificate
      // overload without algorithms.
      addStandardAttributes(si, null, issuerCertIdentifier,
        addStandardAttributes);

	  addSignerInfo(si);
	}

    /**
     * This method uses the given signer certificate, algorithms and issuer
     * certificate reference to construct a signer to add to this SignedData
     * object.<BR>
     * <em>Signer</em> objects contain the information (issuer name, serial
     * number, signature, etc., see <code>SignerInfo</code>) required by
     * the verifying entity to verify the signature on the message.
     *
     * @param signerKey the private key to use for signing
     * @param signerCertificate the signer's X.509 certificate
     * @param digestAlgorithm the digest algorithm to be used
     * @param signatureAlgorithm the signature algorithm to be used
     * @param issuerCertIdentifier an issuer certificate reference to be used for
     *                         the signed attributes (may be <code>null</code>)
     * @param addStandardAttributes passed on to the creation of the
     * standard signed attributes
     * @exception NoSuchAlgorithmException if the requested algorithm is not
     * supported
     */
    public void addSigner(PrivateKey signerKey,
                          X509Certificate signerCertificate,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          CertificateIdentifier issuerCertIdentifier,
                          boolean addStandardAttributes)
        throws NoSuchAlgorithmException
    {
      SignerInfo si = new SignerInfo(signerCertificate,
                                     digestAlgorithm, signatureAlgorithm, signerKey);
      // Passing the signing certificate lets the standard attributes refer to it.
      addStandardAttributes(si, signerCertificate, issuerCertIdentifier,
                            addStandardAttributes);

      addSignerInfo(si);
    }

    /**
     * This method uses the given signer information to construct a signer
     * to add to this SignedData object.<BR>
     * <em>Signer</em> objects contain the information (issuer name, serial
     * number, signature, etc., see <code>SignerInfo</code>) required by
     * the verifying entity to verify the signature on the message.
     *
     * @param signerKey the private key to use for signing
     * @param signerCertificate the signer's X.509 certificate
     * @param digestAlgorithm the explicit digest algorithm to be used
     * @param signatureAlgorithm the explicit signature algorithm to be used
     * @param issuerCertificate an issuer certificate to be used for
     *                          the signed attributes (may be <code>null</code>)
     * @param addStandardAttributes passed on to the creation of the
     * standard signed attributes
     * @exception NoSuchAlgorithmException if the requested algorithm is not
     * supported
     */

    public void addSigner(PrivateKey signerKey,
                          X509Certificate signerCertificate,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          X509Certificate issuerCertificate,
                          boolean addStandardAttributes)
        throws NoSuchAlgorithmException
    {

      SignerInfo si = new SignerInfo(signerCertificate,
                                     digestAlgorithm, signatureAlgorithm, signerKey);
      // A null issuer certificate gives a null reference, and the flag is still passed unchanged.
      IssuerAndSerialNumber issuerCertIdentifier =
          (issuerCertificate == null) ? null : new IssuerAndSerialNumber(issuerCertificate);

      addStandardAttributes(si, signerCertificate, issuerCertIdentifier,
                            addStandardAttributes);

      addSignerInfo(si);
    }

    /**
     * This method uses the given signer information to construct a signer to
     * add to this SignedData object. This method is used to include some
     * user-defined signed attributes.<br>
     *
     * @param signerKey the private key to use for signing
     * @param signerCertificate the signer's X.509 certificate
     * @param digestAlgorithm the digest algorithm to be used
     * @param signatureAlgorithm the signature algorithm to be used
     * @param signedAttributes the signed attributes to set
     * @exception NoSuchAlgorithmException if the requested algorithm is not
     * supported
     */
    public void addSigner(PrivateKey signerKey,
                          X509Certificate signerCertificate,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          Attribute[] signedAttributes)
        throws NoSuchAlgorithmException
    {
      SignerInfo si = new SignerInfo(signerCertificate,
                                     digestAlgorithm, signatureAlgorithm, signerKey);
      si.setSignedAttributes(signedAttributes);

      addSignerInfo(si);
    }

    /**
     * This method uses the given signer certificate to construct a signer
     * to add to this SignedData object. The signature algorithm is derived
     * from the specified private key.<BR>
     *
     * @param signerKey the private key to use for signing
     * @param signerCertificate the signer's X.509 certificate
     * @param issuerCertificate an issuer certificate to be used for
     *                          the signed attributes (may be <code>null</code>)
     * @param addStandardAttributes passed on to the creation of the
     * standard signed attributes; ignored if <code>issuerCertificate</code>
     * is <code>null</code>
     * @exception NoSuchAlgorithmException if the requested algorithm is not
     * supported
     */
    public void addSigner(PrivateKey signerKey,
                          X509Certificate signerCertificate,
                          X509Certificate issuerCertificate,
                          boolean addStandardAttributes)
        throws NoSuchAlgorithmException
    {
      SignerInfo si = new SignerInfo(signerCertificate, null, signerKey);
      IssuerAndSerialNumber issuerCertIdentifier =
          (issuerCertificate == null) ? null : new IssuerAndSerialNumber(issuerCertificate);

      // Without an issuer certificate the flag is forced to false, whatever the caller asked for.
      addStandardAttributes(si, signerCertificate, issuerCertIdentifier,
                            issuerCertificate != null && addStandardAttributes);

      addSignerInfo(si);
    }

    /**
     * Get the mode of this S/MIME SignedData object.
     *
     * @return the mode of this S/MIME object
     */
    public int getMode() {
        return mode_;
    }

	/**
	 * This method constructs default signer attributes like content type
	 * and message digest and sets them on the <code>SignerInfo</code> object.
	 *
	 * @param si the SignerInfo object to add the attributes to
     * @param signingCert this entity's signing certificate
     *                    (may be <code>null</code>)
	 * @param certIdentifier the certificate identifier to use
     *                       (may be <code>null</code>)
     * @param addStandardAttributes passed on to the creation of the
     * standard signed attributes
	 */
    private static void addStandardAttributes(SignerInfo si, X509Certificate signingCert,
                                              CertificateIdentifier certIdentifier,
                                              boolean addStandardAttributes) {
		  try {

              // certs stays null without a signing certificate; otherwise it is a one-element
              // array.
              X509Certificate[] certs = null;
              if (signingCert != null) {
                certs = new X509Certificate[] {signingCert};
              }

              // The content type passed here is always cms data.
              Attribute[] attributes =
                  SMimeUtil.createStandardAttributes(certs,
                  si.getDigestAlgorithm(), certIdentifier, addStandardAttributes, ObjectID.cms_data);

			  // Replaces any signed attributes the SignerInfo already held.
			  si.setSignedAttributes(attributes);
    	} catch (Exception ex) {
		  // Failures become an unchecked InternalErrorException, not the NoSuchAlgorithmException
		  // that the addSigner methods declare.
		  throw new InternalErrorException("Error adding attribute: " +
      										ex.getMessage(), ex);
		}
	}

	/**
	 * Returns this S/MIME SignedData object as ASN.1 ContentInfo.
	 *
	 * @param blockSize_ the block size; indefinite length encoding is used
	 * if it is greater than 0
	 *
	 * @return the ASN.1 representation of this object
	 *
	 * @throws CMSException if there is a problem with the underlying
	 * <code>SignedData</code> object
	 */
	public ASN1Object toASN1Object(int blockSize_)
	    throws CMSException
	{
	    // Stored before the superclass encodes, so the inner encoding uses the same block size as
	    // the wrapper.
	    this.blockSize_ = blockSize_;
	    // A positive block size makes both the SEQUENCE and the [0] tag indefinite-length; 0 or
	    // less gives definite lengths.
	    boolean indefLength = blockSize_ > 0;
	    ConstructedType content = new SEQUENCE(indefLength);
	    ObjectID type = getContentType();

	    content.addComponent(type);
	    // ContentInfo layout: SEQUENCE { content type OID, [0] explicit content }.
	    ASN1Object constructed = new CON_SPEC(0,
	      super.toASN1Object(this.blockSize_));
	    constructed.setIndefiniteLength(indefLength);
	    content.addComponent(constructed);
	    return content;
	  }

	/**
	 * Returns a human-readable string representation of this object.
	 *
	 * @return a human-readable string representing this object
	 */
	public String toString() {
	    StringBuffer text = new StringBuffer();

	      text.append("mode: ");
	    // Any mode other than IMPLICIT is reported as explicit.
	    if (mode_ == IMPLICIT) {
	        text.append("implicit\n");
	    } else {
	      text.append("explicit\n");
	    }

	  	text.append(super.toString()).append("\n\n");

        return text.toString();
	}

	/**
	 * Verifies the signature of the first signer of the
	 * <code>SignedData</code> object.
	 *
	 * @return the certificate of the first signer
	 *
	 * @exception CMSSignatureException if the signature verification fails
	 *
	 * @see #verify(PublicKey)
	 */
	public X509Certificate verify()
	    throws CMSSignatureException
	{
	    // Index 0, so only the first signer is checked and any others are ignored.
	    return verify(0);
	  }

	/**
	 * Verifies the signature of the first signer of the
	 * <code>SignedData</code> object with the given public key.
	 *
	 * @param verificationKey the public key for signature verification
	 *
	 * @exception CMSSignatureException if the signature verification fails
	 *
	 * @see #verify()
	 */
	public void verify(PublicKey verificationKey)
		throws CMSSignatureException
	{
	    // Checks only the first signer, at index 0.
	    verify(verificationKey, 0);
	  }

	/**
	 * Write the SignedData object to the specified output stream.
	 *
	 * @param out the output stream
	 *
	 * @exception IOException if writing to the output stream fails
	 */
	public void writeTo(OutputStream out) throws IOException
	{
      // Uses the block size most recently stored by toASN1Object(int) or writeTo(out, int).
      writeTo(out, blockSize_);
    }

  /**
   * Write the SignedData object to the specified output stream.
   *
   * @param out the output stream
   * @param blockSize the block size to use
   *
   * @exception IOException if writing to the output stream fails
   */
  public void writeTo(OutputStream out, int blockSize)
    throws IOException

  {
      // The value persists, so a later writeTo(out) reuses it.
      blockSize_ = blockSize;
      try {
        // Any failure, CMS errors included, is reported as an IOException carrying only the
        // cause's text.
        DerCoder.encodeTo(toASN1Object(), out);
      } catch (Exception ex) {
        throw new IOException(ex.toString());
      }
  }

} //class SMimeSigned
