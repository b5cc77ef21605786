package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.Utils;

import java.util.Date;

/**
 * This class represents the MLData identifier of the Attribute mlExpansionHistory: <pre>
 *
 * MLData ::= SEQUENCE {
 *	mailListIdentifier	EntityIdentifier,
 *	expansionTime		GeneralizedTime,
 *	mlReceiptPolicy		MLReceiptPolicy OPTIONAL
 * }
 *
 * MLReceiptPolicy ::= CHOICE {
 *	none		[0]	NULL,
 *	insteadOf	[1]	SEQUENCE OF GeneralNames,
 *	inAdditionTo	[2]	SEQUENCE OF GeneralNames
 * }
 *
 * EntityIdentifier ::= CHOICE {
 *	issuerAndSerialNumber	IssuerAndSerialNumber,
 *	subjectKeyIdentifier	SubjectKeyIdentifier
 * }
 *
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 */
public class MLData implements ASN1Type {

    /** Constructor for ASN1. */
    public MLData() {}

    /**
     * Constructor for decoding.
     * @param asn1 the ASN.1 encoding of an MLData.
     */
    public MLData(ASN1Object asn1){
        // The encoding must be a SEQUENCE holding the mail list identifier at index 0 and the
        // expansion time at index 1.
        decode(asn1);
    }

    /**
     * Creates an MLData object for the mail list identified by the given mailListIdentifier.
     * @param mailListIdentifier identifies the mail list, for which this data was collected.
     * @param expansionTime the expansion time of the MLExpansionHistory. If it is set by the
     *   Mail List Agent for the mail list specified by listIdentifier, all implicit mail lists
     *   (regardless of naming) up to the current mail gateway/Mail User Agent have been expanded.
     */
    public MLData(EntityIdentifier mailListIdentifier, Date expansionTime){
        // Both required fields are checked here, so the checks in toASN1Object only matter for
        // objects made with the no-argument constructor.
        if (mailListIdentifier == null) { throw new IllegalArgumentException(
                "Cannot create MLData. Missing mailListIdentifier!"); }
        if (expansionTime == null) { throw new IllegalArgumentException(
            "Cannot create MLData. Missing expansionTime!"); }
        this.mailListIdentifier = mailListIdentifier;
        this.expansionTime = new ChoiceOfTime(expansionTime);
        // Forces GeneralizedTime, the only time type the MLData syntax allows for expansionTime.
        this.expansionTime.setEncodingType(ASN.GeneralizedTime);
    }

    /**
     * Checks, if this MLData objects belongs to a mail list with the given mailListIdentifier.
     * @param mailListIdentifier identifies the mail list
     */
    public boolean belongsTo(EntityIdentifier mailListIdentifier) {
        // Throws NullPointerException if this object was never decoded or given an identifier.
        return this.mailListIdentifier.equals(mailListIdentifier);
    }

    /**
     * Decodes this object.
     * @param asn1 the ASN.1 encoding of the object
     */
    public void decode(ASN1Object asn1) {
        // The receipt policy is decoded only when exactly three components are present; any other
        // count leaves the policy field unchanged.
        mailListIdentifier = new EntityIdentifier(asn1.getComponentAt(0));
        expansionTime = new ChoiceOfTime(asn1.getComponentAt(1));
        if (asn1.countComponents() == 3){
            mlReceiptPolicy = new MLReceiptPolicy(asn1.getComponentAt(2));
        }
    }

    /**
     * Compares this object for equality with the given one.
     * @param o the object to compare with
     * @return true, if the compared objects are equal
     */
    public boolean equals(Object o){
        if (this == o) { return true; }
        if (!(o instanceof MLData)) { return false; }
        MLData other = (MLData)o;
        // Expansion times are compared as Date values, not by their encoding.
        if (!mailListIdentifier.equals(other.mailListIdentifier) ||
                !expansionTime.getDate().equals(other.expansionTime.getDate()) ){
            return false;
        }
        // A missing receipt policy equals only another missing policy.
        if (mlReceiptPolicy != null && other.mlReceiptPolicy != null){
            return mlReceiptPolicy.equals(other.mlReceiptPolicy);
        } else { return (mlReceiptPolicy == null && other.mlReceiptPolicy == null); }
    }

    /**
     * Retrieves the expansion time.
     * @return the expansion time
     */
    public Date getExpansionTime() {
        // Null only for an object made with the no-argument constructor and not yet decoded.
        return (expansionTime == null ? null : expansionTime.getDate());
    }

    /**
     * Retrieves the mlReceiptPolicy.
     * @return the mlReceiptPolicy
     */
    public MLReceiptPolicy getMLReceiptPolicy() { return mlReceiptPolicy; }

    /**
     * Retrieves the mailListIdentifier.
     * @return the mailListIdentifier
     */
    public EntityIdentifier getMailListIdentifier() { return mailListIdentifier; }

    /**
     * Computes the hashCode of this object.
     * @return the hashCode of this object
     */
    public int hashCode(){ return mailListIdentifier.hashCode(); }


    /**
     * Sets the mlReceiptpolicy.
     * @param mlReceiptPolicy the mlReceiptPolicy to be set
     */
    public void setMLReceiptPolicy(MLReceiptPolicy mlReceiptPolicy){
        this.mlReceiptPolicy = mlReceiptPolicy;
    }

    /**
     * @return the ASN.1 encoding of an MLData.
     * @exception CodingException if the MLData is not correctly filled with data
     */
    public ASN1Object toASN1Object() {
        // CodingException is raised through rethrow, so it reaches callers unchanged although this
        // method declares no throws clause.
        try {
        if (mailListIdentifier == null){ throw new CodingException(
                           "Invalid MLData. Missing mailListIdentifier!"); }
        if (expansionTime == null) { throw new CodingException(
            "Invalid MLData. Missing expansionTime!"); }
        ConstructedType asn1 = new SEQUENCE();
            asn1.addComponent(mailListIdentifier.toASN1Object());
            asn1.addComponent(expansionTime.toASN1Object());
            if (mlReceiptPolicy != null){
                asn1.addComponent(mlReceiptPolicy.toASN1Object());
            }
            return asn1;
        } catch (CodingException ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Retrieves a string containing readable information about this object.
     * @return readable information about this object in a string
     */
    public String toString(){
        StringBuffer result = new StringBuffer();
        result.append("mailListIdentifier:\n");
        Utils.printIndented(mailListIdentifier.toString(), true, "  ", result);
        result.append("\nexpansionTime: ").append(expansionTime);
        if (mlReceiptPolicy != null ) {
            result.append("\nmlReceiptPolicy: ").append(mlReceiptPolicy);
        }
        return result.toString();
    }

    /** Rethrows the given exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as is. The
        // RuntimeException return type only lets callers write "throw rethrow(ex)"; nothing is
        // ever returned.
        throw (T) thrown;
    }

    /** The mailListIdentifier. */
    private EntityIdentifier mailListIdentifier;
    /** The expansionTime. */
    private ChoiceOfTime expansionTime;
    /** The mlReceiptPolicy (optional). */
    private MLReceiptPolicy mlReceiptPolicy;

}
