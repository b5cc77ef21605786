package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;

/**
 * An attribute for indicating the preferred CMS encryption certificate to be used by an agent;
 * the certificate is identified by its issuer and serial number.
 */
public class MSOEEncryptionKeyPreference extends AttributeValue {

    /**
     * The object identifier defined for the MSOEEncryptionKeyPreference attribute: 1.3.6.1.4.1.311.16.4
     */
    public final static ObjectID oid = new ObjectID("1.3.6.1.4.1.311.16.4", "MSOE Encryption CertID");

    /**
     * Null until decode or the identifier constructor sets it; equals, hashCode and toASN1Object
     * all dereference it.
     */
    private IssuerAndSerialNumber issuerAndSerialNumber;

    private static boolean debugFlag = false;
    static {
        debugFlag = DebugCMS.getDebugMode() && debugFlag;
        // Runs once when this class is initialized and ties the OID to this class. Attributes of
        // this type only map to it after the class has been loaded.
        Attribute.register(oid, MSOEEncryptionKeyPreference.class);
    }


    /**
     * Default constructor for this class.
     */
    public MSOEEncryptionKeyPreference() {
    }

    /**
     * Create an encryption key preference attribute from the given ASN.1 object.
     *
     * @param asn The ASN.1 object.
     * @exception CodingException If this attribute could not be decoded from the given ASN.1 object.
     */
    public MSOEEncryptionKeyPreference(ASN1Object asn) {
        this();
        decode(asn);
    }

    /**
     * Create an encryption key preference attribute with the given encryption certificate identifier.
     *
     * @param issuerAndSerialNumber the issuer and serial number identifying the preferred encryption certificate
     * @exception IllegalArgumentException if no encryption certificate identifier has been specified
     */
    public MSOEEncryptionKeyPreference(IssuerAndSerialNumber issuerAndSerialNumber) {
        this();
        // Rejected here so that a constructed instance always carries an identifier.
        if (issuerAndSerialNumber == null) {
            throw new IllegalArgumentException("Cannot create MSOEEncryptionKeyPreference. " +
                "Missing issuerAndSerialNumber!");
        }
        this.issuerAndSerialNumber = issuerAndSerialNumber;
    }


    public void decode(ASN1Object asn) {
        issuerAndSerialNumber = new IssuerAndSerialNumber(asn);

    }

    /**
     * Tests this attribute for equality with an other object.
     * The outcome is <CODE>true</CODE> if the other object is also an MSOEEncryptionKeyPreference attribute
     * that contains the same key.
     *
     * @param other the object to compare this attribute with.
     * @return <CODE>true</CODE> if the other object is a valid MSOEEncryptionKeyPreference attribute.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof MSOEEncryptionKeyPreference) == false) {
            return false;
        }
        MSOEEncryptionKeyPreference msoeEncKeyPreference = (MSOEEncryptionKeyPreference)other;
        // Only the identifier is compared, because the attribute type is the same for every
        // instance.
        return issuerAndSerialNumber.equals(msoeEncKeyPreference.issuerAndSerialNumber);
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Get the encryption certificate identifier.
     *
     * @return the identifier of the certificate the end entity prefers to
     * use when receiving encrypted message.
     */
    public IssuerAndSerialNumber getEncryptionCertID() {
        return issuerAndSerialNumber;
    }

    /**
     * Returns a hash code value for this attribute. This method is used to
     * improve performance for data input into hash tables.
     *
     * @return a hash code value for this attribute.
     */
    public int hashCode() {
        // The OID is a constant, so the hash depends only on the identifier, in line with equals.
        return this.oid.hashCode() + this.issuerAndSerialNumber.hashCode();
    }

    public ASN1Object toASN1Object() {
        // Encoded as a bare IssuerAndSerialNumber with no context-specific tag, unlike the CHOICE
        // in SMIMEEncryptionKeyPreference.
        return this.issuerAndSerialNumber.toASN1Object();
    }


    /**
     * Get a string view of this attribute.
     *
     * @return a string construction of the issuer and serial number.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        // A missing identifier is appended as the text "null".
        result.append(this.issuerAndSerialNumber);
        return result.toString();
    }

}
