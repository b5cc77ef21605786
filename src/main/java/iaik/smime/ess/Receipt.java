package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Wrapper class for a Signed Receipt. A Signed Receipt is an in-band
 * delivery/processing acknowledgment for a signed content. In the context of
 * this library, Receipts are transported as the content of a SignedData
 * (actually, as the content of a SMime ContentInfo containing a SignedData)
 * object which itself is signed by the user who acknowledges receipt.
 *
 * @see iaik.cms.SignedData
 * @see ReceiptContent
 * @see ReceiptRequest
 * @see ContentIdentifier
 */
public class Receipt implements Content {

    /**
     * Switches debugging output for this class on or off.
     */
    private static boolean debugMode = false;

    static {
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    /**
     * The ASN.1 object identifier for a Receipt content.
     */
    public static final ObjectID oid = ObjectID.receipt;

    /**
     * The Receipt version.
     */
    private int version;

    /**
     * The content type of the receipted content.
     */
    private ObjectID receiptContentType;

    /**
     * The ContentIdentifier of the signed attributes and content in the
     * original message from the originator.
     */
    private ContentIdentifier signedContentIdentifier;

    /**
     * The Originator signature value of the original message from the
     * originator.
     */
    private byte[] originatorSignatureValue;

    /**
     * Creates a new, empty Receipt with version 1.
     */
    public Receipt() {
        // Version 1 is only the starting value; both decode methods overwrite it with the version
        // found in the encoding.
        this.version = 1;
    }

    /**
     * Creates a new Receipt from the given ASN.1 structure.
     *
     * @param asn the ASN1Object to be used for constructing this Receipt.
     * @throws CMSParsingException if parsing fails.
     * @throws NullPointerException if <code>asn</code> is null.
     */
    public Receipt(ASN1Object asn) throws CMSParsingException {
        // Runs the default constructor first so the object is fully initialised before decode
        // replaces each field from the ASN.1 structure.
        this();
        decode(asn);
    }

    /**
     * Creates a new Receipt from the given data.
     *
     * @param contentType the content type of the receipted content.
     * @param signedContentIdentifier the ContentIdentifier of the signed
     *        attributes and content in the original message from the
     *        originator
     * @param originatorSignatureValue the Originator signature value of the
     *        original message from the originator
     * @throws IllegalArgumentException if <code>contentType</code> or
     * <code>signedContentIdentifier</code> is null.
     */
    public Receipt(ObjectID contentType, ContentIdentifier signedContentIdentifier,
            byte[] originatorSignatureValue) {
        this();
        if (contentType == null) {
            throw new IllegalArgumentException("Cannot create Receipt. Missing content type!");
        }
        if (signedContentIdentifier == null) {
            throw new IllegalArgumentException("Cannot create Receipt. Missing signed content identifier!");
        }
        if (originatorSignatureValue == null) {
            throw new IllegalArgumentException("Cannot create Receipt. Missing originator signature value!");
        }
        this.receiptContentType = contentType;
        this.signedContentIdentifier = signedContentIdentifier;
        this.originatorSignatureValue = originatorSignatureValue;
    }

    /**
     * Creates a new Receipt from the given SignerInfo. The SignerInfo must
     * contain a contentType attribute and a ReceiptRequest attribute.
     *
     * @param signerInfo Receipt request must be present in the signed
     *        attributes of this SignerInfo
     * @throws NullPointerException if <code>signerInfo<code/> is <code>null</code>.
     * @throws ESSException if <code>signerInfo<code/> does not contain a
     * receipt request.
     * @throws CloneNotSupportedException if cloning the signature value from
     * the original message fails.
     */
    public Receipt(SignerInfo signerInfo) throws ESSException, CloneNotSupportedException {
        this();
        Attribute contentType = signerInfo.getSignedAttribute(ObjectID.contentType);
        if (contentType == null) {
            throw new ESSException("Cannot create Receipt. SignerInfo does not contain contentType attribute!");
        }
        // Only the first value of the contentType attribute is used; a value that is not an
        // ObjectID fails with ClassCastException instead of ESSException.
        this.receiptContentType = (ObjectID) contentType.getValue()[0];
        try {
            AttributeValue receiptRequest = signerInfo.getSignedAttributeValue(ReceiptRequest.oid);
            if (receiptRequest == null) {
                throw new ESSException("Cannot create Receipt. SignerInfo does not contain " + "ReceiptRequest attribute!");
            }
            // did not parse yet. We do it on request of the client application
            if (receiptRequest instanceof UnknownAttributeValue) {
                // Parsing goes through the ReceiptRequest constructor, whose decoding errors
                // arrive as an undeclared CodingException and are turned into an ESSException by
                // the handler below.
                receiptRequest = new ReceiptRequest(receiptRequest.toASN1Object());
            }
            // At this point the value is a ReceiptRequest, either as registered for the attribute
            // type or as converted above.
            this.signedContentIdentifier =
                ((ReceiptRequest) receiptRequest).getSignedContentIdentifier();
        } catch (CMSException ex) {
            throw new ESSException("Cannot create Receipt. Error reading ReceiptRequest attribute from "
                    + "SignerInfo: " + ex.toString());
        } catch (CodingException ex) {
            throw new ESSException("Cannot create Receipt. Error reading ReceiptRequest attribute from "
                    + "SignerInfo: " + ex.toString());
        }
        if (signerInfo.getSignatureValue() == null) {
            throw new ESSException("Cannot create Receipt. No signature value in SignerInfo!");
        }
        // The receipt keeps its own copy, so later changes to the array returned by the SignerInfo
        // do not alter this receipt or its encoding.
        this.originatorSignatureValue = signerInfo.getSignatureValue().clone();
    }

    /**
     * Creates a new Receipt from DER encoded ASN.1 data found in the given
     * input stream.
     *
     * @param inputStream the input stream to be used for reading the DER
     *        encoded ASN.1 data
     * @throws CMSParsingException if parsing fails.
     * @throws IOException if an error occurs reading from the input stream.
     */
    public Receipt(InputStream inputStream) throws CMSParsingException, java.io.IOException {
        // The default constructor is not called here, so version stays 0 until decode reads it
        // from the stream.
        decode(inputStream);
    }

    /**
     * Parses this Receipt from the given ASN.1 structure.
     *
     * @param asn1 the ASN1Object to be used for constructing this Receipt.
     * @throws CMSParsingException if parsing fails.
     * @throws NullPointerException if <code>asn1</code> is null.
     */
    public void decode(ASN1Object asn1) throws CMSParsingException {
        try {
            // BigInteger.intValue keeps only the low 32 bits, so an encoded version of 4294967297
            // (2^32 + 1) is read as 1.
            this.version = ((BigInteger) asn1.getComponentAt(0).getValue()).intValue();
            // Components are read by position in the order toASN1Object writes them; a component
            // of another ASN.1 type fails with ClassCastException, not CMSParsingException.
            this.receiptContentType = (ObjectID) asn1.getComponentAt(1);
            this.signedContentIdentifier = new ContentIdentifier(asn1.getComponentAt(2));
            this.originatorSignatureValue = (byte[]) asn1.getComponentAt(3).getValue();
        } catch (CodingException ex1) {
            // Only CodingException is mapped to CMSParsingException; the original message is kept
            // in the text.
            throw new CMSParsingException("Error parsing ASN.1 Receipt: " + ex1.toString());
        }
    }

    /**
     * Reads a DER encoded Receipt from the given input stream and parses it.
     *
     * @param is the input stream to be used for reading the DER encoded ASN.1
     *        data
     * @throws CMSParsingException if parsing fails.
     * @throws IOException if an error occurs reading from the input stream.
     */
    public void decode(InputStream is) throws CMSParsingException, java.io.IOException {
        try {
            // Reads exactly one DER object from the stream and parses it as a Receipt.
            decode(DerCoder.decode(is));
        } catch (CodingException ex1) {
            throw new CMSParsingException("Error decoding Receipt: " + ex1.toString());
        }
    }

    /**
     * Compares this Receipt with the specified Object for equality.
     *
     * @param that the obj to compare with this Receipt for equality
     * @return <code>true</code> if the specified Object is a Receipt and
     * if both objects represent the same Receipt, <code>false</code> otherwise.
     */
    public boolean equals(Object that) {
        if (this == that) {
            return (true);
        }

        boolean ret = false;

        if (that instanceof Receipt) {
            Receipt other = (Receipt)that;

            // A null field is equal only to a null field; the signature values are compared by
            // content, not by array identity.
            ret = (version == other.version) &&
                ((receiptContentType == null && other.receiptContentType == null) ||
                (receiptContentType != null && other.receiptContentType != null &&
                receiptContentType.equals(other.receiptContentType))) &&
                ((signedContentIdentifier == null && other.signedContentIdentifier == null) ||
                (signedContentIdentifier != null && other.signedContentIdentifier != null &&
                signedContentIdentifier.equals(other.signedContentIdentifier))) &&
                ((originatorSignatureValue != null && other.originatorSignatureValue != null) ?
                CryptoUtils.equalsBlock(originatorSignatureValue,
                other.originatorSignatureValue) : originatorSignatureValue == null &&
                other.originatorSignatureValue == null);
        }

        return ret;
    }

    /**
     * Gets the content's block size. This method will always return -1.
     *
     * @see iaik.cms.Content
     */
    public int getBlockSize() {
        return -1;
    }

    /**
     * Gets the content type identifier of this content. This is
     * id-smime-ct-receipt.
     *
     * @see iaik.cms.Content
     */
    public ObjectID getContentType() {
        return oid;
    }

    /**
     * Gets the DER encoded representation of this Receipt.
     *
     * @return the DER encoding for this Receipt.
     */
    public byte[] getEncoded() {
        // Needs a signed content identifier; a Receipt made by the no-argument constructor has
        // none, and encoding it fails.
        return DerCoder.encode(this.toASN1Object());
    }

    /**
     * Gets the Originator signature value of the original message
     * from the originator.
     *
     * @return the Originator signature value of the original message from
     * the originator.
     */
    public byte[] getOriginatorSignatureValue() {
        // The internal array is returned, not a copy; changing it changes this receipt and its
        // next encoding.
        return this.originatorSignatureValue;
    }

    /**
     * Gets the content type of the receipted content.
     *
     * @return the content type of the receipted content.
     */
    public ObjectID getReceiptContentType() {
        return this.receiptContentType;
    }

    /**
     * Getter for the security provider.
     * This method will always return null.
     *
     * @return the security provider.
     */
    public SecurityProvider getSecurityProvider() {
        return null;
    }

    /**
     * Gets the ContentIdentifier of the signed attributes and content in
     * the original message from the originator.
     *
     * @return the ContentIdentifier of the signed attributes and content in
     * the original message from the originator.
     */
    public ContentIdentifier getSignedContentIdentifier() {
        return this.signedContentIdentifier;
    }

    /**
     * Gets the version of this Receipt.
     *
     * @return the version of this Receipt.
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * Gets the hash code of this Receipt.
     *
     * @return the hash code of this Receipt.
     */
    public int hashCode() {
        // Only the identifier is hashed; receipts that are equal have equal identifiers, so this
        // stays consistent with equals.
        return (this.signedContentIdentifier == null) ? 0 : this.signedContentIdentifier.hashCode();
    }

    /**
     * Setter for the block size. This method does nothing but required to
     * conform with the Content interface.
     *
     * @see iaik.cms.Content
     */
    public void setBlockSize(int blockSize) {
    }

    /**
     * Setter for the security provider. This method does nothing but required to
     * conform with the Content interface.
     *
     * @see iaik.cms.Content
     */
    public void setSecurityProvider(SecurityProvider provider) {
    }

    /**
     * Returns the ASN.1 encoding of this Receipt's content.
     *
     * @return the ASN.1 encoding of this Receipt's content.
     */
    public ASN1Object toASN1Object() {
        // The component order must stay version, content type, identifier, signature value,
        // because decode reads the components by position.
        ConstructedType result = new SEQUENCE();

        result.addComponent(new INTEGER(this.version));
        result.addComponent(this.receiptContentType);
        result.addComponent(this.signedContentIdentifier.toASN1Object());
        result.addComponent(new OCTET_STRING(this.originatorSignatureValue));
        return result;
    }

    /**
     * Returns a string representation of this Receipt.
     *
     * @return a string representation of this Receipt.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("version: " + this.version + "\n");
        buffer.append("contentType: " + this.receiptContentType.getName() + "\n");
        buffer.append("signedContentIdentifier: " + this.signedContentIdentifier + "\n");
        buffer.append("originatorSignatureValue: " + Util.toString(this.originatorSignatureValue));
        return buffer.toString();
    }

    /**
     * Returns a string representation of this Receipt.
     *
     * @param verbose if more output is desired.
     * @return a string representation of this Receipt.
     */
    public String toString(boolean verbose) {
        // The verbose flag has no effect; the output is always the same as toString().
        return this.toString();
    }

    /**
     * DER encodes this Receipt to the given output stream.
     *
     * @param outputStream the output stream to be used for writing the DER
     *        encoded version.
     * @throws IOException if an error occurs writing to the output stream.
     */
    public void writeTo(OutputStream outputStream) throws java.io.IOException {
        DerCoder.encodeTo(this.toASN1Object(), outputStream);
    }

}
