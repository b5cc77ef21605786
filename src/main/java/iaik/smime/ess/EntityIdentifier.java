package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SubjectKeyID;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * A <code>CertificateIdentifier</code> implementation employed in the Enhanced Security Services for identifying entities.
 * <pre>
 * EntityIdentifier ::= CHOICE {
 *   entityName    IssuerAndSerialNumber,
 *   subjectKeyID  SubjectKeyIdentifier }.
 * </pre>
 *
 * EntityIdentifier allows for CertificateIdentifier implementations as allowed choices.
 *
 */
public class EntityIdentifier implements CertificateIdentifier {

    /**
     * Debug switch.
     */
    private static boolean debug = false;

    static {
        // Debug output is on only when this class's own switch and the global CMS debug mode are
        // both true.
        debug = DebugCMS.getDebugMode () && debug;
    }

    /**
     * The certificate identifier.
     */
    private CertificateIdentifier certificateIdentifier;

    /**
     * Creates an EntityIdentifier from its ASN.1 encoded form.
     *
     * @param entityIdentifier the ASN.1 encoded EntityIdentifier.
     * @exception CodingException if the ASN.1 structure is invalid.
     */
    public EntityIdentifier (ASN1Object entityIdentifier) {
        // decode the ASN.1 structure
        decode (entityIdentifier);
    }

    /**
     * Creates an EntityIdentifier from another CertificateIdentifier implementation.
     *
     * @param certificateIdentifier The CertificateIdentfier to use as EntityIdentifier.
     * @throws IllegalArgumentException if the given CertificateIdentifier is neither an IssuerAndSerialNumber nor
     *                                  a SubjectKeyIdentifier.
     */
    public EntityIdentifier (CertificateIdentifier certificateIdentifier) {
        // only IssuerAndSerialNumber (0) or SubjectKeyIdentifier (1) are valid identifiers.
        int keyIdType = certificateIdentifier.getKeyIdType ();
        // Types 0 and 1 are the only two CHOICE alternatives, and any other identifier kind is
        // rejected. A null argument throws NullPointerException at getKeyIdType.
        if (keyIdType != 0 &&
                keyIdType != 1) {
            throw new IllegalArgumentException ("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
        }

        this.certificateIdentifier = certificateIdentifier;
    }

    /**
     * Decodes the ASN.1 encoded EntityIdentifier structure.
     *
     * @param data The ASN.1 encoded data structure.
     */
    public void decode (ASN1Object data) {
        try {
            // EntityIdentifier ::= CHOICE {
            //     entityName    IssuerAndSerialNumber,
            //     subjectKeyID  SubjectKeyIdentifier }.
            if (data.isA (ASN.SEQUENCE)) {
                // entityName is the only SEQUENCE alternative. Every other type is handed to
                // SubjectKeyID, whose constructor decides whether it is valid.
                this.certificateIdentifier = new IssuerAndSerialNumber (data);
                if (this.certificateIdentifier == null) {
                    throw new CodingException ("Missing IssuerAndSerialNumber!");
                }
            } else {
                this.certificateIdentifier = new SubjectKeyID (data);
                if (this.certificateIdentifier == null) {
                    throw new CodingException ("Missing SubjectKeyIdentifier!");
                }
            }
        } catch (Throwable ex) {
            // rethrows the exception unchanged, also the checked CodingException
            throw sneakyThrow (ex);
        }
    }

    /**
     * Compares this EntityIdentifier to the given EntityIdentifier.
     *
     * @param obj the EntityIdentifier to compare this object with.
     * @return true If this given EntityIdentfier represents the same identifier as this object, false otherwise.
     */
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof EntityIdentifier)) {
            return false;
        }

        EntityIdentifier other = (EntityIdentifier) obj;
        // Identifiers of different alternatives never match, even before delegating.
        if (getKeyIdType () != other.getKeyIdType ()) {
            return false;
        }
        // Equality and hashCode both delegate to the wrapped identifier, which keeps them
        // consistent.
        return this.certificateIdentifier.equals (other.getCertificateIdentifier ());
    }

    /**
     * Get the certificate identifier contained in this EntityIdentifier.
     *
     * @return certificateIdentifier The certificate identifier included in this EntityIdentifier.
     */
    public CertificateIdentifier getCertificateIdentifier () {
        return this.certificateIdentifier;
    }

    /**
     * Get the type of the certificate identifier contained in this EntityIdentifier.
     *
     * @return the type of the certificate identifier contained in this EntityIdentifier.
     * @see CertificateIdentifier
     */
    public int getKeyIdType () {
        return this.certificateIdentifier.getKeyIdType ();
    }

    /**
     * Returns a String representation of the type of the certificate identifier contained in this EntityIdentifier.
     *
     * @return the key id type name.
     */
    public String getKeyIdTypeName () {
        return this.certificateIdentifier.getKeyIdTypeName ();
    }

    /**
     * Returns a hash code value for this EntityIdentifier. Two EntityIdentifier, that are reported to be equals, MUST
     * return the same hashcode. Correct implementation of this method is important when using hash data structures and
     * algorithms.
     *
     * @return a hash code value for this EntityIdentifier.
     */
    public int hashCode () {
        return this.certificateIdentifier.hashCode ();
    }

    /**
     * Check if this CertificateIdentifier identifies the given certificate.
     *
     * @param certificate The certificates to check.
     * @return true if this CertificateIdentifier identifies the given certificate, false otherwise.
     */
    public boolean identifiesCert (X509Certificate certificate) {
        return this.certificateIdentifier.identifiesCert (certificate);
    }

    /**
     * Returns boolean value indicating whether this EntityIdentifier identifies the mailListIdntifier as defined in the
     * given MLData.
     *
     * @param mlData The MLData containing the MailListIdentifier to check.
     * @return true if the mailListIdentifier is identified by this EntityIdentifier, false otherwise.
     */
    public boolean isMailListIdentifierFor (MLData mlData) {
        // Uses equals, so true results only when the mail list identifier is an EntityIdentifier
        // of the same type and value.
        return equals (mlData.getMailListIdentifier ());
    }

    /**
     * Returns the ASN.1 encoding of this EntityIdentifier.
     *
     * @return the ASN.1 encoded form of this EntityIdentifier.
     */
    public ASN1Object toASN1Object () {
        try {
            // keeps the catch clause for CodingException legal
            if (false) {
                throw (CodingException) null;
            }
            // The CHOICE is untagged here, so the encoding is just that of the chosen alternative.
            return this.certificateIdentifier.toASN1Object ();
        } catch (CodingException ex) {
            // should NEVER occur
            throw new InternalErrorException ("Error encoding certificate identifier: " + ex.getMessage (), ex);
        }
    }

    /**
     * Returns a readable description of this EntityIdentifier.
     *
     * @return a description of this EntityIdentifier.
     */
    public String toString () {
        return this.certificateIdentifier.toString ();
    }

    /**
     * Throws the given exception without declaring it.
     */
    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original exception leaves unchanged, checked
        // or not. The RuntimeException return type lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
