package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.ContentInfo;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeUtil;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * Wrapper class for signed Receipt content.
 * A Signed Receipt is an in-band delivery/processing acknowledgment for a signed content.
 * In the context of this library, Receipts are transported as the content of a
 * SignedData (actually, as the content of a SMime ContentInfo containing a SignedData)
 * object which itself is signed by the user who acknowledges receipt.
 *
 * @see iaik.cms.SignedData
 * @see iaik.smime.ess.Receipt
 * @see iaik.smime.ess.ReceiptRequest
 * @see iaik.smime.ess.ContentIdentifier
 */
public class ReceiptContent implements CryptoContent {

    /**
     * Switches debugging output for this class on or off.
     */
    private static boolean debugMode = false;

    static {
        debugMode = (DebugCMS.getDebugMode() && debugMode);
    }

    /**
     * The DataSource this Receipt content was initialized from. If this
     * Receipt was not constructed from a DataSource, this member variable will
     * be <code>null</code>.
     */
    private DataSource dataSource;

    /**
     * The SignedData object this Receipt content is encapsulated in.
     */
    private SignedData signedData;

    /**
     * The validity status of this Receipt content.
     */
    private boolean valid = true;

    /**
     * The content type of this Receipt content.
     */
    private ContentType contentType;

    /**
     * The MsgSigDigest attribute of this Receipt content. It will be
     * <code>null</code> if the content was constructed from a recipt.
     */
    private MsgSigDigest msgSigDigest;

    /**
     * The signed receipt object containing in this Receipt content.
     */
    private Receipt receipt;

    /**
     * The SecurityProvider used for processing the signed receipt.
     */
    private SecurityProvider securityProvider;

    /**
     * Creates a new Receipt content with the S/MIME signed-receipt
     * content type.
     */
    ReceiptContent() {
        // The x-pkcs7-mime subtype is the default; the newer pkcs7-mime subtype is used only when
        // SMimeParameters asks for new content types.
        String contentSubType = "x-pkcs7-mime";

        if (SMimeParameters.getNewContentTypes()) {
            contentSubType = "pkcs7-mime";
        }
        this.contentType = new ContentType("application", contentSubType, null);
        // The DataSource constructor rejects any content whose smime-type is not signed-receipt,
        // so this parameter is what lets the written content be read back.
        this.contentType.setParameter("smime-type", "signed-receipt");
    }

    /**
     * Creates a new Receipt content from the signer info of the message
     * to acknowledge. The signerInfo must contain a contentType attribute
     * and a ReceiptRequest attribute.
     *
     * @param signerInfo the signer information describing the message to
     *        acknowledge.
     * @throws NullPointerException if the signerInfo is null
     * @throws ESSException if reading attributes from the given SignerInfo
     * fails.
     * @throws CloneNotSupportedException if cloning the signature value from
     * the original message fails.
     */
    public ReceiptContent(SignerInfo signerInfo) throws ESSException,
            CloneNotSupportedException {
        this(signerInfo, null);
    }

    /**
     * Creates a new Receipt content from the signer info of the message
     * to acknowledge. The signerInfo must contain a contentType attribute
     * and a ReceiptRequest attribute.
     *
     * @param signerInfo the signer information describing the message to
     *        acknowledge.
     * @param securityProvider the SecurityProvider to use for computing the
     *        message signature digest; if <code>null</code> the default one
     *        is used.
     * @throws NullPointerException if the signerInfo is null
     * @throws ESSException if reading attributes from the given SignerInfo
     * fails.
     * @throws CloneNotSupportedException if cloning the signature value from
     * the original message fails.
     */
    public ReceiptContent(SignerInfo signerInfo,
            SecurityProvider securityProvider) throws ESSException,
            CloneNotSupportedException {
        // Calls this() first so the content type exists before anything below can throw.
        this();
        this.securityProvider = securityProvider;
        this.receipt = new Receipt(signerInfo);
        // The DER encoding of the Receipt becomes the implicit content of the SignedData, so it
        // travels inside the signed structure.
        byte[] signedData = DerCoder.encode(this.receipt.toASN1Object());

        this.signedData = new SignedData(signedData, Receipt.oid, SignedData.IMPLICIT);

        try {
            SecurityProvider sp = this.securityProvider;

            // A null provider means the default SecurityProvider is used for the digest.
            if (sp == null) {
                sp = SecurityProvider.getSecurityProvider();
            }

            Attribute[] signedAttributes = signerInfo.getSignedAttributes();

            // The message signature digest is computed over the original signed attributes, so it
            // cannot be built when there are none.
            if (signedAttributes == null || signedAttributes.length == 0) {
                throw new ESSException("Cannot create signed "
                        + "receipt. Missing signed attributes in original SignerInfo!");
            }

            // All original signed attributes are encoded as one SET OF and hashed with the
            // original signer's digest algorithm; the result becomes the MsgSigDigest that later
            // signers receive through createAttributes or addMsgSigDigest.
            byte[] encodedAttributes = 
                    DerCoder.encode(ASN.createSetOf(signedAttributes));
            byte[] messageDigest = sp.getHash(signerInfo.getDigestAlgorithm(),
                    encodedAttributes);

            this.msgSigDigest = new MsgSigDigest(messageDigest);
        } catch (Exception ex) {
            // Every failure in this block, including the missing-attributes ESSException above, is
            // rewrapped as an ESSException carrying the original text.
            throw new ESSException("Error processing receipt: " + ex.toString());
        }
    }

    /**
     * Creates a new Receipt content containing the given signed receipt.
     *
     * @param receipt the Receipt object to contain in this ReceiptContent
     * @throws NullPointerException if receipt is null
     */
    public ReceiptContent(Receipt receipt) {
        // No MsgSigDigest is computed here, so a later setSigner call fails with ESSException
        // unless the supplied signed attributes already contain a MsgSigDigest attribute.
        this();
        this.receipt = receipt;
        byte[] signedData = DerCoder.encode(this.receipt.toASN1Object());

        this.signedData = new SignedData(signedData, Receipt.oid, SignedData.IMPLICIT);
    }

    /**
     * Creates a new Receipt content from the given DataSource.
     *
     * @param dataSource the DataSource to be used for reading the DER and
     *        Base64 encoded Receipt content.
     * @throws IOException if an error occurs reading the content from the
     *         given DataSource (e.g. in case of invalid encoding).
     */
    public ReceiptContent(DataSource dataSource) throws IOException {
        // this() sets a default content type, which is replaced by the type reported by the
        // DataSource.
        this();

        InputStream dis = null;
        try {
            // The DataSource is kept so that writeTo can copy the original bytes unchanged as long
            // as nothing is modified.
            this.dataSource = dataSource;

            // create the content type from the given data source.
            this.contentType = new ContentType(dataSource.getContentType());

            String type = this.contentType.getParameter("smime-type");

            // A missing smime-type parameter is rejected; the comparison ignores case.
            if (type == null || !type.equalsIgnoreCase("signed-receipt")) {
                throw new java.io.IOException("Invalid smime type for " + "signed receipt: " + type);
            }

            // Both subtypes are accepted when reading, whatever SMimeParameters selects for
            // writing.
            if (!this.contentType.match("application/x-pkcs7-mime")
                    && !this.contentType.match("application/pkcs7-mime")) {
                throw new java.io.IOException("Unknown mime type: " + this.contentType.toString());
            }

            dis = dataSource.getInputStream();
            this.signedData = new SignedData(dis);

            InputStream sdis = this.signedData.getInputStream();

            // The Receipt is parsed from the content stream of the SignedData, not from the raw
            // DataSource bytes.
            this.receipt = new Receipt(sdis);

            // read the InputStream to the very end so that the
            // underlying InputStream is positioned correctly.
            // read() returns -1 at EOF
            while (sdis.read() != -1) {
            }
        } catch (javax.mail.MessagingException ex) {
            // Only the message of a MessagingException or CMSException is carried into the
            // IOException.
            throw new java.io.IOException("Error reading message content: " + ex.getMessage());
        } catch (CMSException ex1) {
            throw new java.io.IOException("Error parsing content: " + ex1.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (java.io.IOException ex) {
                }
            }
        }
    }

    /**
     * Gets the CRLs contained in this ReceiptContent.
     *
     * @return the X509CRLs in this ReceiptContent. If there is no SignedData,
     * the returned array will be empty.
     */
    public X509CRL[] getCRLs() {
        return (this.signedData == null) ? new X509CRL[0] : this.signedData.getCRLs();
    }

    /**
     * Retrieve the certificates included in this ReceiptContent.
     *
     * @return the certificates in this ReceiptContent, or an empty array if
     *         there is no SignedData.
     */
    public Certificate[] getCertificates() {
        return (this.signedData == null) ? new Certificate[0] : this.signedData.getCertificates();
    }

    /**
     * Gets the signed receipt.
     *
     * @see iaik.cms.SignedData
     */
    public Object getContent() {
        return this.receipt;
    }

    /**
     * Gets the content type of this ReceiptContent.
     *
     * @see iaik.smime.CryptoContent
     * @return a string containing the textual representation of the mime
     * content type of this ReceiptContent.
     */
    public String getContentType() {
        return this.contentType.toString();
    }

    /**
     * Gets the signed receipt.
     *
     * @see iaik.smime.ess.Receipt
     * @return the signed receipt.
     */
    public Receipt getReceipt() {
        return this.receipt;
    }

    /**
     * Gets the Secure/Multipurpose Internet Mail Extensions (S/MIME) type of
     * this ReceiptContent.
     *
     * @return the S/MIME type of this ReceiptContent.
     */
    public String getSMimeType() {
        return "signed-receipt";
    }

    /**
     * Gets the SignerInfo objects from this ReceiptContent.
     *
     * @return the SignerInfo objects (Signers) of this ReceiptContent.
     */
    public SignerInfo[] getSignerInfos() {
        return this.signedData.getSignerInfos();
    }

    /**
     * Creates the standard signed attributes together with the MsgSigDigest attribute.
     * @param attributeCertificate the certificate used for the issuer and serial number
     * passed to the standard attributes, or <code>null</code>.
     * @param includeSigningTime whether to include the signing time.
     * @return the created signed attributes.
     * @throws ESSException if creating the attributes fails.
     */
    private Attribute[] createAttributes(X509Certificate attributeCertificate, boolean includeSigningTime)
            throws ESSException {

        // Only the SignerInfo-based constructors compute a MsgSigDigest, so this fails for
        // contents built from a Receipt or a DataSource.
        if (this.msgSigDigest == null) {
            throw new ESSException("Cannot create attributes for signed "
                    + "receipt. MsgSigDigest attribute required!");
        }

        try {
            IssuerAndSerialNumber signer = null;
            if (attributeCertificate != null) {
                // Without an attribute certificate, the standard attributes are created with a
                // null signer.
                signer = new IssuerAndSerialNumber(attributeCertificate);
            }
            // The standard attributes are made for the receipt content type, and the MsgSigDigest
            // is appended after them.
            Attributes attributes = SMimeUtil.makeStandardAttributes(signer, includeSigningTime, ObjectID.receipt);
            attributes.addAttribute(new Attribute(this.msgSigDigest));
            return attributes.toArray();
        } catch (Exception ex1) {
            throw new ESSException("Error adding attributes: " + ex1.getMessage());
        }
    }

    /**
     * Setter for the CRLs included in this ReceiptContent.
     *
     * @param crls the X509CRLs to be included in this ReceiptContent.
     */
    public void setCRLs(X509CRL[] crls) {
        this.signedData.setCRLs(crls);
        // Clearing the DataSource makes writeTo encode the modified SignedData instead of copying
        // the original bytes, which would not contain the change.
        this.dataSource = null;
    }

    /**
     * Setter for the certificates included in this ReceiptContent.
     *
     * @param certificates is an array of java.security.cert.Certificate objects.
     */
    public void setCertificates(Certificate[] certificates) {
        this.signedData.setCertificates(certificates);
        // Clearing the DataSource makes writeTo encode the modified SignedData instead of copying
        // the original bytes.
        this.dataSource = null;
    }

    /**
     * Sets S/MIME headers on the given part: sets content
     * disposition to "attachment" and filename to "smime.p7m",
     * adds header "Content-Transfer-Encoding" with value "base64".
     *
     * @param part the MIME part to set the headers on.
     * @throws InternalErrorException on MessagingExceptions.
     */
    public void setHeaders(Part part) {
        try {
            // The part is marked as an attachment named smime.p7m and sent base64 encoded.
            part.setDisposition(Part.ATTACHMENT);
            part.setFileName("smime.p7m");
            part.addHeader("Content-Transfer-Encoding", "base64");
        } catch (MessagingException ex) {
            // simply convert to RuntimeException.
            throw new InternalErrorException(ex);
        }
    }

    /**
     * Returns the given attributes, with the MsgSigDigest attribute added
     * if it is not already among them.
     *
     * @param attributes the signed attributes, may be <code>null</code>.
     * @return the signed attributes including the MsgSigDigest attribute.
     * @throws ESSException if no MsgSigDigest is available or it cannot
     * be encoded.
     */
    private Attribute[] addMsgSigDigest(Attribute[] attributes) throws ESSException {

        // The result is a new array built from a fresh Attributes set; a null input is treated
        // like an empty list.
        Attributes attributeSet = new Attributes();

        if (attributes != null) {
            attributeSet.addAttributes(attributes);
        }

        Attribute msgSigDigestAttribute = attributeSet.getAttribute(MsgSigDigest.oid);

        // A MsgSigDigest already present in the given attributes is kept as it is and never
        // replaced by the one computed in this object.
        if (msgSigDigestAttribute == null) {

            // try to append msgSigDigest attribute as this is mandatory for ReceiptContents!
            if (this.msgSigDigest == null) {
                throw new ESSException("Cannot create attributes for signed "
                        + "receipt. MsgSigDigest attribute required!");
            }

            try {
                attributeSet.addAttribute(new Attribute(this.msgSigDigest), true);
            } catch (CodingException ex1) {
                throw new ESSException("Cannot encode MsgSigDigest attribute: " + ex1.getMessage());
            }
        }
        return attributeSet.toArray();
    }

    /**
     * Adds the given SignerInfo to this ReceiptContent, i.e. the ReceiptContent
     * will be signed by the owner of this SignerInfo.
     *
     * @param signerInfo the signer information describing the receipt signer.
     * @throws ESSException if setting the MsgSigDigest attribute fails.
     * @throws NoSuchAlgorithmException if the digest algorithm of the signer
     * is not supported.
     */
    public void setSigner(SignerInfo signerInfo) throws ESSException, NoSuchAlgorithmException {
        if (signerInfo == null) {
            throw new NullPointerException("Cannot set null signer!");
        }

        // we check if the signerInfo contains signed attributes. If yes, we check if they
        // contain a msgSigDigest. If not, we add the msgSigDigest.
        // If no, we add a msgSigDigest AND standard signed attributes
        boolean appendMsgSigDigest = true;

        Attribute[] signedAttributes = signerInfo.getSignedAttributes();
        Attribute[] attributes = null;

        // A null or empty attribute list gets the standard attributes without signing time and
        // without issuer information.
        if (signedAttributes == null || signedAttributes.length == 0) {
            appendMsgSigDigest = false;
        }

        if (appendMsgSigDigest == true) {
            // add msgSigDigest Attribute.
            attributes = addMsgSigDigest(signedAttributes);
        } else {
            // create msgSigDigest and standard attributes
            attributes = createAttributes(null, false);
        }

        // The SignerInfo's own signed attributes are replaced by the completed list before it is
        // added.
        signerInfo.setSignedAttributes(attributes);
        this.signedData.addSignerInfo(signerInfo);
        // Clearing the DataSource makes writeTo encode the new signer instead of copying the
        // original bytes.
        this.dataSource = null;
    }

    /**
     * Adds a signer for the given private key, using the standard signed
     * attributes together with a msgSigDigest attribute.
     *
     * @param privateKey the private key for signing.
     * @param certificate the certificate corresponding to the private key.
     * @param digestAlgorithm the digest algorithm id, or <code>null</code> for SHA-1.
     * @param signatureAlgorithm the signature algorithm id, or <code>null</code> for rsaEncryption.
     * @param attributeCertificate the certificate used for the issuer and serial number
     * passed to the standard signed attributes, or <code>null</code>.
     * @param includeSigningTime indicates whether to include the signing time
     * among the signed attributes.
     * @throws ESSException if setting the MsgSigDigest attribute fails.
     * @throws NoSuchAlgorithmException if the specified digest algorithm is not supported.
     * @see iaik.smime.SMimeUtil#makeStandardAttributes(IssuerAndSerialNumber,boolean,ObjectID)
     */
    public void setSigner(PrivateKey privateKey, X509Certificate certificate,
            AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
            X509Certificate attributeCertificate, boolean includeSigningTime)
            throws ESSException, NoSuchAlgorithmException {

        // The list from createAttributes is never empty and already holds the MsgSigDigest, so the
        // overload below keeps it as it is.
        Attribute[] attributes = createAttributes(attributeCertificate, includeSigningTime);

        setSigner(privateKey, certificate, digestAlgorithm, signatureAlgorithm, attributes);
    }

    /**
     * Adds a signer for the given private key. A msgSigDigest attribute is
     * added to the given attributes if missing; if no attributes are given,
     * the standard signed attributes and a msgSigDigest attribute are used.
     *
     * @param privateKey the private key for signing.
     * @param certificate the certificate corresponding to the private key.
     * @param digestAlgorithm the digest algorithm id, or <code>null</code> for SHA-1.
     * @param signatureAlgorithm the signature algorithm id, or <code>null</code> for rsaEncryption.
     * @param attributes an array of signed attributes or null.
     * @throws ESSException if setting the MsgSigDigest attribute fails.
     * @throws NoSuchAlgorithmException if the specified digest algorithm is not supported.
     */
    public void setSigner(PrivateKey privateKey, X509Certificate certificate,
            AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
            Attribute[] attributes)
            throws ESSException, NoSuchAlgorithmException {

        if (privateKey == null) {
            throw new NullPointerException("Cannot sign receipt with null private key!");
        }

        // if attributes are provided, we add a msgSigDigest to them if missing.
        // If not, we create a msgSigDigest AND standard signed attributes
        boolean appendMsgSigDigest = true;
        // An empty array is handled like null: the standard attributes are created instead.
        if (attributes == null || attributes.length == 0) {
            appendMsgSigDigest = false;
        }
        if (appendMsgSigDigest == true) {
            // try to append msgSigDigest attribute as this is mandatory for ReceiptContents
            attributes = addMsgSigDigest(attributes);
        } else {
            // create msgSigDigest and standard attributes
            attributes = createAttributes(null, false);
        }

        IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(certificate);

        AlgorithmID newDigestAlgorithm = digestAlgorithm;
        // The shared AlgorithmID constants are cloned rather than used directly, so a SignerInfo
        // never holds the static instance.
        if (newDigestAlgorithm == null) {
            // use SHA-1 as default
            newDigestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
        }

        AlgorithmID newSignatureAlgorithm = signatureAlgorithm;
        if (newSignatureAlgorithm == null) {
            // use "rsaEncryption" as default
            newSignatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
        }

        SignerInfo signerInfo = new SignerInfo(iasn, newDigestAlgorithm, newSignatureAlgorithm, privateKey);

        signerInfo.setSignedAttributes(attributes);
        this.signedData.addSignerInfo(signerInfo);
        // Clearing the DataSource makes writeTo encode the new signer instead of copying the
        // original bytes.
        this.dataSource = null;
    }

    /**
     * Verifies the signature of the first signer of this ReceiptContent and
     * returns the certificate used for verifying.
     *
     * @return the certificate used for verifying the signature contained
     * in the first <code>SignerInfo</code> in this ReceiptContent.
     * @throws CMSSignatureException if verification fails.
     */
    public X509Certificate verify() throws CMSSignatureException {
        // Index 0 is the first SignerInfo in the SignedData.
        return verify(0);
    }

    /**
     * Verifies the signature of the signer at the given index and returns the
     * certificate used for verifying.
     *
     * @param index the index of the SignerInfo to verify from the list of signer infos
     * contained in this ReceiptContent.
     * @return the certificate used for verifying the signature of the given signer.
     * @throws CMSSignatureException if verification fails.
     */
    public X509Certificate verify(int index) throws CMSSignatureException {
        return this.signedData.verify(index);
    }

    /**
     * Verifies the signature of this ReceiptContent using the given certificate.
     *
     * @param signerCert the certificate to use.
     * @return the SignerInfo belonging to the given certificate.
     * @throws CMSSignatureException if verification fails.
     */
    public SignerInfo verify(X509Certificate signerCert) throws CMSSignatureException {
        return this.signedData.verify(signerCert);
    }

    /**
     * Verifies the signature of the first signer of this ReceiptContent using the given public key.
     *
     * @param signingKey the key to use for verification.
     * @throws CMSSignatureException if verification fails.
     */
    public void verify(PublicKey signingKey) throws CMSSignatureException {
        verify(signingKey, 0);
    }

    /**
     * Verifies the signature of the signer at the given index using the given public key.
     *
     * @param signingKey the key to use for verification.
     * @param signerIndex the index of the SignerInfo to verify from the list of signer infos
     * contained in this ReceiptContent.
     * @throws CMSSignatureException if verification fails.
     */
    public void verify(PublicKey signingKey, int signerIndex) throws CMSSignatureException {
        this.signedData.verify(signingKey, signerIndex);
    }

    /**
     * Writes this ReceiptContent to the given output stream. If it was read
     * from a DataSource and not changed since, the original data is copied;
     * otherwise the SignedData is written as DER encoded ContentInfo.
     *
     * @param os the output stream to write to.
     * @throws IOException if an error occurs during writing or encoding.
     */
    public void writeTo(OutputStream os) throws java.io.IOException {
        // copy the original data if still unchanged
        if (dataSource != null) {
            // The DataSource is non-null only when this content was read from it and no setter has
            // run since; in that case the bytes are copied unchanged.
            InputStream dis = dataSource.getInputStream();

            // If the DataSource gives no stream, nothing is written and no error is raised.
            if (dis != null) {

                try {
                    Utils.copyStream(dis, os, null);
                } finally {
                    if (dis != null) {
                        try {
                            // A failure on close is ignored, so an exception from the copy itself
                            // is what reaches the caller.
                            dis.close();
                        } catch (java.io.IOException ex) {
                        }
                    }
                }
            }
        } else {
            try {
                if (this.signedData == null) {
                    // This exception is caught below and reported as an IOException like every
                    // other failure in this block.
                    throw new NullPointerException("Cannot write null SignedData!");
                }

                // create a ContentInfo object from it.
                ContentInfo contentInfo = new ContentInfo(this.signedData);

                contentInfo.writeTo(os);
            } catch (Exception ex) {
                throw new java.io.IOException("Error writing SignedData: " + ex.toString());
            }
        }
    }

}
