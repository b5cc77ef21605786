package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

/**
 * Wrapper class for the signature time stamp token attribute.
 * The time stamp token is treated as an opaque ASN.1 object here.
 *
 * @invariants:
 *      (attributeType = oid)
 */
public class SignatureTimeStampToken extends AttributeValue {

    /** The object identifier defined for a timestamp token. */
    public final static ObjectID oid = ObjectID.timeStampToken;

    /** The inherent time stamp token. */
    private ASN1Object timeStampToken;


    private static boolean debugFlag = false;
    static {
        debugFlag = DebugCMS.getDebugMode() && debugFlag;
        // Runs once at class initialization and maps the time stamp token OID to this class for
        // attribute decoding.
        Attribute.register(oid, SignatureTimeStampToken.class);
    }


    /**
     * Default constructor for trivially creating an instance of this class.
     */
    public SignatureTimeStampToken() {
    }

    /**
     * Create a signature time stamp attribute from the given ASN.1 object.
     *
     * @param asn The ASN.1 object.
     */
    public SignatureTimeStampToken(ASN1Object asn) {
        this();
        decode(asn);
    }

    public void decode(ASN1Object asn) {
        // The token is stored as given, without parsing or validation. Any ASN.1 object is
        // accepted, including null.
        this.timeStampToken = asn;
    }

    /**
     * Tests this attribute for equality with another object.
     * The outcome is <CODE>true</CODE> if the other object is also a signature time stamp attribute
     * with an equal time stamp token.
     *
     * @param other the object to compare this attribute with.
     * @return <CODE>true</CODE> if the other object is an equivalent signature time stamp token attribute.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof SignatureTimeStampToken) == false) {
            return false;
        }
        SignatureTimeStampToken otherSignatureTimeStampToken = (SignatureTimeStampToken)other;

        //check attribute type first
        ObjectID otherAttributeType = otherSignatureTimeStampToken.getAttributeType();
        if (this.getAttributeType().equals(otherAttributeType) == false) {
            return false;
        }

        // the attribute types match
        if ((this.timeStampToken != null) && (otherSignatureTimeStampToken.timeStampToken != null)) {
            // Tokens are compared by their DER encodings, so two object trees with the same
            // encoding count as equal.
            byte[] thisTimeStampToken = DerCoder.encode(this.timeStampToken);
            byte[] otherTimeStampToken = DerCoder.encode(otherSignatureTimeStampToken.timeStampToken);
            return CryptoUtils.equalsBlock(thisTimeStampToken, otherTimeStampToken);
        }
        return (this.timeStampToken == null) && (otherSignatureTimeStampToken.timeStampToken == null);
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Returns a hash code value for this attribute. This method is used to
     * improve performance for data input into hash tables.
     *
     * @return a hash code value for this attribute.
     */
    public int hashCode() {
        // All instances share this hash. That is consistent with equals, which compares token
        // contents the hash does not cover.
        return this.oid.hashCode();
    }

    public ASN1Object toASN1Object() {
        // Encoding requires a token, so a default-constructed instance cannot be encoded until
        // decode has been called.
        if (this.timeStampToken == null) {
            throw new NullPointerException("Missing time stamp token!");
        }
        return this.timeStampToken;
    }


    /**
     * Get a string view of this attribute.
     *
     * @return a string view of the time stamp token.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        // A missing token is appended as the text "null".
        result.append(this.timeStampToken);
        return result.toString();
    }

}
