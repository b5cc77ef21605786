package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;

/**
 * An S/MIME v3 attribute for indicating the preferred CMS encryption certificate to be used by an agent;
 * it is defined as
 * <code>
 *   EncryptionKeyPreference ::= CHOICE {<br>
 *       &#160 &#160 &#160 &#160 &#160 issuerAndSerialNumber &#160 [0] &#160 IssuerAndSerialNumber,<br>
 *       &#160 &#160 &#160 &#160 &#160 receipentKeyId &#160 &#160 &#160 [1] &#160 RecipientKeyIdentifier,<br>
 *       &#160 &#160 &#160 &#160 &#160 subjectAltKeyIdentifier &#160 [2] &#160 SubjectKeyIdentifier <br>
 *   }
 * </code>
 */
public class SMIMEEncryptionKeyPreference extends AttributeValue {

    /**
     * The object identifier defined for the S/MIME Encryption Key Preference attribute.
     */
    public final static ObjectID oid = ObjectID.encrypKeyPref;

    private CertificateIdentifier certificateIdentifier;

    private static boolean debugFlag = false;
    static {
        debugFlag = DebugCMS.getDebugMode() && debugFlag;
        // Runs once at class initialization and maps the encryption key preference OID to this
        // class for attribute decoding.
        Attribute.register(oid, SMIMEEncryptionKeyPreference.class);
    }


    /**
     * Default constructor for this class.
     */
    public SMIMEEncryptionKeyPreference() {
    }

    /**
     * Create an encryption key preference attribute from the given ASN.1 object.
     *
     * @param asn The ASN.1 object.
     * @exception CodingException If this attribute could not be decoded from the given ASN.1 object.
     */
    public SMIMEEncryptionKeyPreference(ASN1Object asn) {
        this();
        decode(asn);
    }

    /**
     * Create an encryption key preference attribute with the given encryption certificate identifier.
     *
     * @param encryptionCertID the identifier of the preferred encryption certificate
     * @exception IllegalArgumentException if no encryption certificate identifier has been specified
     */
    public SMIMEEncryptionKeyPreference(CertificateIdentifier encryptionCertID) {
        this();
        if (encryptionCertID == null) {
            throw new IllegalArgumentException("Cannot create SMIMEEncryptionKeyPreference. " +
                "Missing certificate identifier!");
        }
        this.certificateIdentifier = encryptionCertID;
    }


    public void decode(ASN1Object asn) {
        try {
            // The CHOICE alternatives are carried only as context-specific tags, so any other
            // ASN.1 type cannot be decoded.
            if (asn.isA(ASN.CON_SPEC) == false) {
                throw new CodingException("Invalid ASN.1 SMIMEEncryptionKeyPreference. " +
                    "Expected context specific.");
            }
            CON_SPEC contextSpecific = (CON_SPEC)asn;
            // The tag selects the identifier class: 0 is IssuerAndSerialNumber, 1 is
            // RecipientKeyIdentifier, 2 is SubjectKeyID.
            switch (contextSpecific.getAsnType().getTag()) {
                case 0 :
                    // Under implicit tagging the inner type is not visible in the encoding, so it
                    // has to be declared before getValue is read as a SEQUENCE.
                    contextSpecific.forceImplicitlyTagged(ASN.SEQUENCE);
                    this.certificateIdentifier = new IssuerAndSerialNumber((ASN1Object)contextSpecific.getValue());
                    break;
                case 1 :
                    contextSpecific.forceImplicitlyTagged(ASN.SEQUENCE);
                    this.certificateIdentifier = new RecipientKeyIdentifier((ASN1Object)contextSpecific.getValue());
                    break;
                case 2 :
                    // The subject key identifier alternative wraps an OCTET STRING, not a
                    // SEQUENCE.
                    contextSpecific.forceImplicitlyTagged(ASN.OCTET_STRING);
                    this.certificateIdentifier = new SubjectKeyID((ASN1Object)contextSpecific.getValue());
                    break;
                // Tags above 2 are rejected, so an unknown alternative never leaves a partially
                // set identifier.
                default : throw new CodingException("Invalid recipient id for SMIMEEncryptionKeyPreference " +
                        "attribute: " + contextSpecific.getAsnType().getTag());
            }
        } catch (CodingException ce) {
            // The CodingException is rethrown unchanged, although decode does not declare it.
            throw sneakyThrow(ce);
        }
    }

    /**
     * Tests this attribute for equality with an other object.
     * The outcome is <CODE>true</CODE> if the other object is also an SMIMEEncryptionKeyPreference attribute
     * that contains the same key.
     *
     * @param other the object to compare this attribute with.
     * @return <CODE>true</CODE> if the other object is a valid SMIMEEncryptionKeyPreference attribute.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof SMIMEEncryptionKeyPreference) == false) {
            return false;
        }
        SMIMEEncryptionKeyPreference SMIMEEncKeyPreference = (SMIMEEncryptionKeyPreference)other;
        // Compares identifiers of possibly different classes; the result depends on that class's
        // equals.
        return this.certificateIdentifier.equals(SMIMEEncKeyPreference.certificateIdentifier);
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Get the encryption certificate identifier.
     *
     * @return the encryption certificate identifier specifying the certificate the end entity prefers to
     * use for receiving encrypted messages.
     */
    public CertificateIdentifier getEncryptionCertID() {
        return certificateIdentifier;
    }

    /**
     * Returns a hash code value for this attribute. This method is used to
     * improve performance for data input into hash tables.
     *
     * @return a hash code value for this attribute.
     */
    public int hashCode() {
        // The OID is constant, so the hash varies only with the identifier, in line with equals.
        return this.oid.hashCode() + this.certificateIdentifier.hashCode();
    }

    public ASN1Object toASN1Object() {
        try {
            if (certificateIdentifier == null) {
                throw new CodingException("Cannot encode SMIMEEncryptionKeyPreference " +
                    "with missing encryption cert id!");
            }
            int keyType = 0;
            // Key id type numbers differ from the CHOICE tags: type 1 is written with tag 2 and
            // type 2 with tag 1. decode maps tag 1 to RecipientKeyIdentifier and tag 2 to
            // SubjectKeyID, so these cases must stay paired with it.
            switch (certificateIdentifier.getKeyIdType()) {
                case 0: keyType = 0;
                    break;
                case 1: keyType = 2;
                    break;
                case 2: keyType = 1;
                    break;
                default : throw new CodingException("Invalid recipient id for SMIMEEncryptionKeyPreference " +
                    "attribute: " + certificateIdentifier.getKeyIdType());
            }
            // The tag wraps the identifier's own encoding in the form decode expects, where the
            // underlying type is forced back before parsing.
            return new CON_SPEC(keyType, certificateIdentifier.toASN1Object(), true);
        } catch (CodingException ce) {
            throw sneakyThrow(ce);
        }
    }


    /**
     * Get a string view of this attribute.
     *
     * @return a string construction of the issuer and serial number or subject key ID.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(this.certificateIdentifier);
        return result.toString();
    }

    /**
     * Rethrows the given exception without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to an inferred type parameter lets a checked exception leave without a throws
        // clause. The declared RuntimeException return is never reached, but it lets callers write
        // "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
