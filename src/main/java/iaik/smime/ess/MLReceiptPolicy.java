package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;

import java.util.Arrays;

/**
 * This class represents the MLReceiptPolicy of the MLData attribute: <pre>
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
public class MLReceiptPolicy implements Cloneable {

    /**
     *  No receipt should be sent.
     */
    public static final int NONE = 0;

    /**
     * The return receipt should be sent to the recipient list specified, "instead of" the originator.
     */
    public static final int INSTEAD_OF = 1;

    /**
     * The return receipt should be sent to the recipient list specified, "in addition to" the originator .
     */
    public static final int IN_ADDITION_TO = 2;

    /**
     * Creates an MLReceiptPolicy identified by a tag value;
     * tag values of 1 and 2 require a recipient list to be set.
     * @param tagValue has the value of NONE, INSTEAD_OF or IN_ADDITION_TO
     * @exception IllegalArgumentException if the tagValue is out of the range 0, 1,..,2.
     * @see #setRecipientList(GeneralNames[])
     * @see #setRecipientList(String[])
     */
    public MLReceiptPolicy(int tagValue){
        // The range 0 to 2 matches the three context-specific tags of the MLReceiptPolicy CHOICE.
        if (tagValue < NONE || tagValue > IN_ADDITION_TO){
            throw new IllegalArgumentException("Invalid value: " + tagValue +
                ". Must be 0, 1, or 2");
        }
        // The recipient list stays null. For INSTEAD_OF or IN_ADDITION_TO, toASN1Object fails
        // until a list is set.
        value = tagValue;
    }

    /**
     * Creates an MLReceiptPolicy instance from the passed ASN.1 Object.
     * @param asn1 the ASN.1 encoding of an MLReceiptPolicy
     */
    public MLReceiptPolicy(ASN1Object asn1){
        decode(asn1);
    }


    /**
     * Creates a clone of this MLReceiptPolicy; the recipient list is copied.
     * @return a clone of this MLReceiptPolicy
     */
    public Object clone(){
        MLReceiptPolicy mlRP = null;
        try {
            // super.clone copies fields shallowly. A non-empty recipient list is then replaced by
            // copies made through a DER encode/decode round trip, so the clone shares no
            // GeneralNames with this object. A null or empty list keeps the same reference.
            mlRP = (MLReceiptPolicy)super.clone();
            mlRP.value = value;
            if (value > NONE && recipientList != null && recipientList.length > 0){
                mlRP.recipientList = new GeneralNames[recipientList.length];
                for (int i = 0; i < recipientList.length; i++){
                    mlRP.recipientList[i] = new GeneralNames(DerCoder.decode(
                                    DerCoder.encode(recipientList[i].toASN1Object())));
                }
            }
        } catch (CloneNotSupportedException ex) {
        } catch (CodingException ex) {
            // Any encoding failure while copying surfaces as an unchecked ESSRuntimeException.
            throw new ESSRuntimeException("Error cloning recipientList: " + ex.toString());
        }
        return mlRP;
    }

    /**
     * Decodes the passed MLReceiptPolicy.
     * @param asn1  The ASN.1 encoding of an MLReceiptPolicy object
     */
    private void decode(ASN1Object asn1) {
        try {
        // The CHOICE alternative is identified only by its context-specific tag, so anything else
        // is rejected.
        if (!asn1.isA(ASN.CON_SPEC)){
            throw new CodingException(
                "Invalid MLReceiptPolicy encoding. Expected a context specific!");
        }
        CON_SPEC cspec = (CON_SPEC)asn1;
        // The tag number becomes the value directly; for example [2] yields IN_ADDITION_TO.
        value = cspec.getAsnType().getTag();
        if (value < NONE || value > IN_ADDITION_TO){
            throw new CodingException("Invalid tag: " + value + ". Must be 0, 1, or 2");
        }
        if (value > NONE){
            // toASN1Object tags the content implicitly, so the SEQUENCE type must be restored
            // before the GeneralNames can be parsed. For NONE the NULL content is not inspected.
            cspec.forceImplicitlyTagged(ASN.SEQUENCE);
            // The GeneralNames class is resolved once and cached in generalNamesClass.
            recipientList = (GeneralNames[])ASN.parseSequenceOf((ASN1Object)cspec.getValue(),
                       generalNamesClass != null ? generalNamesClass : (generalNamesClass = loadClass("iaik.asn1.structures.GeneralNames")));
        }
        } catch (CodingException ex) {
            // The checked CodingException escapes unchanged although decode declares none.
            throw rethrow(ex);
        }
    }



    /**
     * Compares this object for equality with the given one.
     * @param o the object to compare with
     * @return true, if the compared objects are equal
     */
    public boolean equals(Object o){
        if (this == o) { return true; }
        if (!(o instanceof MLReceiptPolicy)) { return false; }
        MLReceiptPolicy other = (MLReceiptPolicy)o;
        if (value != other.value) { return false; }
        if (value != NONE) {
            // Lists are compared element by element, in order, and two null lists count as equal.
            // For NONE any list is ignored.
            return Arrays.equals(recipientList, other.recipientList);
        }
        return true;
    }

    /**
     * Retrieves the recipientList.
     * @return the recipientList
     */
    public GeneralNames[] getRecipientList() { return recipientList; }

    /**
     * Retrieves the value of this MLReceiptPolicy; one of NONE, INSTEAD_OF, IN_ADDITION_TO.
     * @return the value of this MLReceiptpolicy
     */
    public int getValue() { return value; }

    /**
     * Computes the hashCode of this object.
     * @return the hashCode of this object
     */
    public int hashCode(){
        // Uses only the value, which equal policies always share.
        return value;
    }

    /**
     * Sets the given recipientList and associates it with an internally stored
     * tagValue value of 1 or 2.
     * @param recipientList a SEQUENCE OF GeneralNames
     * @exception IllegalArgumentException if the stored value was NONE.
     */
    public void setRecipientList(GeneralNames[] recipientList) {
        // A null list is accepted for INSTEAD_OF and IN_ADDITION_TO, but encoding then fails.
        if (value == NONE) {
                throw new IllegalArgumentException(
                    "Recipient list not required; no receipt should be sent (value = NONE).");
        } else { this.recipientList = recipientList; }
    }

    /**
     * Sets the given recipients and associates it with an internally stored
     * tagValue value of 1 or 2.
     * @param recipients the recipients of the message
     * @exception IllegalArgumentException if the stored value was NONE.
     */
    public void setRecipientList(String[] recipients) {
        if (value == NONE) {
                throw new IllegalArgumentException(
                "Recipient list not required; no receipt should be sent (value = NONE).");
        } else {
            // Creates one GeneralNames per string, in the same order. A null array throws
            // NullPointerException.
            recipientList = new GeneralNames[recipients.length];
            for (int i = 0; i < recipients.length; i++){
                recipientList[i] = ESSUtil.createGeneralNames(recipients[i]);
            }
        }
    }


    /**
     * @return the ASN.1 encoding of an MLReceiptPolicy.
     * @exception CodingException if no recipient list is set, although required
     */
    public ASN1Object toASN1Object() throws CodingException {
        ASN1Object asn1;
        if (value == NONE) {
                asn1 = new NULL();
        } else { // value is INSTEAD_OF or IN_ADDITION_TO
            // An empty list is rejected just like a missing one, because these alternatives must
            // name recipients.
            if (recipientList == null || recipientList.length == 0) {
                throw new CodingException(
                "Missing recipient list to return to a receipt " +
                      (value == INSTEAD_OF ? "instead of" : "in addition to") +
                      " the originator!");
            } else {
                asn1 = ASN.createSequenceOf(recipientList);
            }
        }
        // The tag number is the value. The content is tagged implicitly, which decode undoes with
        // forceImplicitlyTagged.
        return new CON_SPEC(value, asn1, true);
    }

    /**
     * Retrieves a string containing readable information about this object.
     * @return readable information about this object in a string
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("Receipts ").append(value == NONE ? "must not" : "should").append(" be returned");
        // Recipients are listed only for INSTEAD_OF or IN_ADDITION_TO with a non-empty list.
        if (value > NONE && recipientList != null && recipientList.length > 0){
            sb.append(" to the following list of recipients ")
            .append(value == INSTEAD_OF ? "instead of" : "in addition to")
            .append(" the originator:");
            for (int i = 0; i < recipientList.length; i++){
                sb.append("\nrecipient ").append(i+1).append(": ").append(recipientList[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Used for resolving classes.
     * @param s_name the class name.
     * @return the class specified by the given name.
     */
    static Class loadClass(String s_name) {
        try { return Class.forName(s_name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage()); }
    }

    /** Rethrows the given exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }



    private int value;
    private GeneralNames[] recipientList;
    static Class generalNamesClass;

}
