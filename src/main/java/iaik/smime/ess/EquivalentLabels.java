package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

/**
 * Represents an EquivalentLabels structure used by the Enhanced Security Services as defined in the <code>EquivalentLabels</code>
 * attribute value. <br>
 * EquivalentLabels ::= SEQUENCE OF ESSSecurityLabel
 */
public class EquivalentLabels extends ESSAttributeValue {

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
     * Cached Class object of EquivalentLabels.
     */
    static Class cachedClass;

    /**
     * Cached Class object of ESSSecurityLabel.
     */
    static Class cachedLabelClass;

    /**
     * Register the attribute type in the Attribute registry.
     */
    static {
        // Registers this class for the equivalentLabels OID when the class is initialized, so
        // Attribute decoding can create it.
        Attribute.register (ObjectID.equivalentLabels, (cachedClass != null) ? cachedClass : (cachedClass = loadClass ("iaik.smime.ess.EquivalentLabels")));
    }

    /**
     * The OBJECT ID for EquivalentLabels.
     */
    public static final ObjectID oid = ObjectID.equivalentLabels;

    /**
     * The ESSSecurityLabel values.
     */
    private ESSSecurityLabel[] labels;

    /**
     * Constructs an empty EquivalentLabels attribute.
     */
    public EquivalentLabels () {
    }

    /**
     * Constructs an EquivalentLabels object from its ASN.1 encoding.
     * 
     * @param equivalentLabels
     *          the ASN.1 encoded EquivalentLabels data.
     * @exception CodingException
     *              if an error occurs while decoding of the EquivalentLabels.
     */
    public EquivalentLabels (ASN1Object equivalentLabels) {
        this ();
        // decode the ASN structure
        decode (equivalentLabels);
    }

    /**
     * Constructs an EquivalentLabels initialized with an array of ESSSecurityLabel objects.
     * 
     * @param labels The ESSSecurityLabel values of the EquivalentLabels sequence.
     */
    public EquivalentLabels (ESSSecurityLabel[] labels) {
        this ();
        // The array is stored as given and may be null. No uniqueness check is done here; see
        // checkForUniqueness.
        this.labels = labels;
    }

    /**
     * Checks this EquivalentLabels for uniquness, i.e. that all ESSSecurityLabel values contain different securityPolicyIdentifiers.
     *
     * @return null if the EquivalentLabels is valid, an array containing two ESSSecurityLabels with the same
     *         securityPolicyIdentifier otherwise.
     */
    public ESSSecurityLabel[] checkForUniqueness () {
        if (labels != null && labels.length > 0) {
            // Checks every pair i < j, so n labels take n(n-1)/2 comparisons; for example, 4
            // labels take 6. The first duplicate pair in array order is returned. A label without
            // a policy identifier throws NullPointerException.
            for (int i = 0; i < labels.length - 1; i++) {
                for (int j = i + 1; j < labels.length; j++) {
                    if (labels[i].getSecurityPolicyIdentifier ().equals (
                                                                         labels[j].getSecurityPolicyIdentifier ())) {
                        return new ESSSecurityLabel[] {labels[i], labels[j]};
                    }
                }
            }
            // no duplicates found
            return null;

        } else {
            // ok
            return null;
        }
    }

    /**
     * Loads the class with the given name.
     * 
     * @param classname The name of the class to load.
     * @return the Class object.
     */
    static Class loadClass (String classname) {
        Class clazz;
        try {
            clazz = Class.forName (classname);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage ());
        }
        return clazz;
    }

    /**
     * Decodes the ASN.1 encoded EquivalentLabels structure.
     * 
     * @param equivalentLabels
     *          the ASN.1 encoded EquivalentLabels.
     * @exception CodingException
     *              if the ASN.1 data is invalid
     */
    public void decode (ASN1Object equivalentLabels) {
        // Each element is turned into an ESSSecurityLabel through the lazily cached class object.
        // The array cast relies on that element class.
        this.labels = (ESSSecurityLabel[]) ASN.parseSequenceOf (equivalentLabels,
                                                                (cachedLabelClass != null) ? cachedLabelClass : (cachedLabelClass = loadClass ("iaik.smime.ess.ESSSecurityLabel")));
    }

    /**
     * Compares this EquivalentLabels to the given object.
     * 
     * @param obj
     *          The Object to compare with.
     * @return true If the given object describes the same EquivalentLabels, false otherwise.
     */
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EquivalentLabels)) {
            return false;
        }
        EquivalentLabels other = (EquivalentLabels) obj;
        // Two null arrays are equal. A null array never equals a non-null one, even an empty one.
        if (this.labels == null || other.labels == null) {
            return this.labels == null && other.labels == null;
        }
        try {
            // keeps the catch clause for CodingException legal
            if (false) {
                throw (CodingException) null;
            }
            // compare the encoded versions
            byte[] thisEncoded = DerCoder.encode (this.toASN1Object ());
            byte[] otherEncoded = DerCoder.encode (other.toASN1Object ());
            // Compares DER encodings. Because this is a SEQUENCE OF, the same labels in a
            // different order are not equal.
            return CryptoUtils.equalsBlock (thisEncoded, otherEncoded);
        } catch (CodingException ex) {
            // should NEVER occur
            return false;
        }
    }

    /**
     * Returns the OBJECT ID uniquely identifying the type of the <code>AttributeValue</code> object. AttributeType values
     * are
     * used, for example, to uniquely identify supported Attribute types in the AttributeRegistry.
     * 
     * @return AttributeType The ObjectID which uniquely identifies this Attribute value.
     */
    public ObjectID getAttributeType () {
        return oid;
    }

    /**
     * Returns the ESSSecurityLabel with the specified securityPolicyIdentifier contained in this EquivalentLables secquence.
     *
     * @param securityPolicyIdentifier The security policy identifier of the requested ESSSecurityLabel.
     * @return esl The ESSSecurityLabel assoctiated with the security policy identifier, or null if no
     * label exists for the security policy identifier.
     */
    public ESSSecurityLabel getESSSecurityLabel (ObjectID securityPolicyIdentifier) {
        if (this.labels != null && this.labels.length > 0) {
            for (int i = 0; i < labels.length; i++) {
                // The first label with a matching identifier wins. Later duplicates are never
                // returned.
                if (this.labels[i].getSecurityPolicyIdentifier ().equals (securityPolicyIdentifier)) {
                    return this.labels[i];
                }
            }
        } else {
            // empty sequence of labels
            return null;

        }
        // security policy identifier not found
        return null;
    }

    /**
     * Get all ESSSecurityLabels contained in this EquivalentLables sequence.
     *
     * @return the ESSSecurityLabels array.
     */
    public ESSSecurityLabel[] getESSSecurityLabels () {
        return labels;
    }

    /**
     * Returns a hash code value for this EquivalentLabels. Two EquivalentLabels, that are reported to be equals, MUST return
     * the same hashcode. Correct implementation of this method is important when using hash data structures for storing
     * EquivalentLabels objects.
     * 
     * @return a hash code value for this EquivalentLabels.
     */
    public int hashCode () {
        if (this.labels != null && this.labels.length > 0) {
            // Equal encodings begin with the same first label, and a label's hash depends only on
            // its policy identifier. Hashing the first label therefore stays consistent with
            // equals.
            return labels[0].hashCode ();
        }
        return super.hashCode ();
    }

    /**
     * Returns the ASN.1 encoded form of this EquivalentLabels. This method encodes the EquivalentLabels based on its data it
     * holds. If this EquivalentLabels has been created from an ASN.1 encoded data structure, it will not return the original
     * ASN.1 encoded structure.
     * 
     * @return the ASN.1 encoded EquivalentLabels data.
     */
    public ASN1Object toASN1Object () {
        // Labels are encoded in array order, which equals relies on.
        return ASN.createSequenceOf (this.labels);
    }

    /**
     * Returns a readable description of this EquivalentLabels.
     * 
     * @return a readable description of this EquivalentLabels.
     */
    public String toString () {
        return toString (false);
    }

    /**
     * Returns a readable description of this EquivalentLabels.
     * 
     * @param onePerLine if set to true, each ESSSecurityLabel will be shown on a single line.
     * @return a description of this EquivalentLabels.
     */
    public String toString (boolean onePerLine) {
        final StringBuffer sb = new StringBuffer ();
        if (this.labels != null && this.labels.length > 0) {
            int num = labels.length;
            sb.append ("This EquivalentLabels contains ").append (num).append (" security label");
            // For example, 1 gives "1 security label:" and 2 gives "2 security labels:".
            sb.append ( (num == 1) ? ":\n" : "s:\n");
            for (int i = 0; i < num; i++) {
                if (onePerLine) {
                    sb.append ("ESSSecurityLabel No ").append (i + 1).append (":\n");
                    sb.append (labels[i].toString (true)).append ("\n");
                } else {
                    if (i > 0) {
                        sb.append (", ");
                    }
                    sb.append (labels[i].getSecurityPolicyIdentifier ().getName ());
                }
            }
        } else {
            sb.append ("This EquivalentLabels does not contain any ESSSecurityLabel");
        }
        return sb.toString ();
    }
}
