package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.DebugCMS;

import java.util.Vector;

/**
 * The S/MIME capabilities attribute is used to advertise the signature, encryption and key encipherment
 * or agreement algorithms that the signer prefers to receive.
 * <P>
 * Zero or one instances of this attribute are allowed for a signature.
 * <P>
 * Capabilities are represented as an ASN.1 sequence of algorithm capability objects.
 *
 * @invariants:
 *      (attributeType = oid)
 */
public class SMIMECapabilities extends AttributeValue {

    /**
     * The object identifier defined for the S/MIME capabilities attribute.
     */
    public final static ObjectID oid = ObjectID.smimeCapabilities;

    /** An internally used list with the algorithm capabilities. */
    private SMIMECapability[] capabilities;

    private static boolean debugFlag = false;
    static {
        debugFlag = DebugCMS.getDebugMode() && debugFlag;
        // Runs once when this class is initialized and ties the capabilities OID to this class for
        // attribute decoding.
        Attribute.register(oid, SMIMECapabilities.class);
    }


    /**
     * Default constructor for this class.
     */
    public SMIMECapabilities() {
    }

    /**
     * Create an S/MIME capabilities attribute from the given ASN.1 object.
     *
     * @param asn The ASN.1 object.
     * @exception CodingException If this attribute could not be decoded from the given ASN.1 object.
     */
    public SMIMECapabilities(ASN1Object asn) {
        this();
        decode(asn);
    }

    /**
     * Create an S/MIME capabilities attribute from the given array of algorithm capability objects.
     *
     * @param capabilities the array containing the algorithm capability objects.
     */
    public SMIMECapabilities(SMIMECapability[] capabilities) {
        this();
        // The caller's array is kept by reference, not copied. Later changes to it show up in this
        // attribute and in its encoding.
        this.capabilities = capabilities;
    }


    public void decode(ASN1Object asn) {
        // Element order from the encoded SEQUENCE OF is kept, since equals compares position by
        // position.
        this.capabilities = (SMIMECapability[])ASN.parseSequenceOf(asn, SMIMECapability.class);
    }

    /**
     * Tests this attribute for equality with another object.
     * The outcome is <CODE>true</CODE> if the other object is also an S/MIME capabilities attribute
     * with equal capabilities in the same order.
     *
     * @param other the object to compare this attribute with.
     * @return <CODE>true</CODE> if the other object is an equivalent S/MIME capabilities attribute.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof SMIMECapabilities) == false) {
            return false;
        }
        SMIMECapabilities otherSMIMECapabilities = (SMIMECapabilities)other;
        // Two missing arrays count as equal. A missing array is never equal to a present one, even
        // an empty one.
        if ((capabilities == null) || (otherSMIMECapabilities.capabilities == null)) {
            return (capabilities == null) && (otherSMIMECapabilities.capabilities == null);
        }
        if (capabilities.length != otherSMIMECapabilities.capabilities.length) {
            return false;
        }
        // Order matters: the same capabilities in a different order are not equal.
        for (int i = 0; i < capabilities.length; i++) {
            if (capabilities[i].equals(otherSMIMECapabilities.capabilities[i]) == false) {
                return false;
            }
        }
        return true;
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Return the array of capability objects held in this attribute.
     *
     * @return An array of capability algorithm entries.
     */
    public SMIMECapability[] getCapabilities() {
        // Returns the internal array itself, so changes to its elements change this attribute.
        return capabilities;
    }

    /**
     * Returns the list of capabilities corresponding to the given capability ID
     * or null if this attribute does not contain any capability with the required ID.
     * This method collects the capabilities containing the required ID into the result array.
     *
     * @param capabilityID the capabilityID to be searched for.
     * @return the list of capabilities containing the required capability ID, or null if the required capability ID
     * is not supported.
     */
    public SMIMECapability[] getCapabilities(ObjectID capabilityID) {
        // Stays null both when no array is set and when nothing matches; callers never get an
        // empty array.
        SMIMECapability[] result = null;

        if (capabilities != null) {
            Vector buffer = new Vector();
            for (int i = 0; i < capabilities.length; i++) {
                if (capabilities[i].getCapabilityID().equals(capabilityID)) {
                    buffer.addElement(capabilities[i]);
                }
            }//end for
            int numberOfSupported = buffer.size();
            if (numberOfSupported > 0) {
                result = new SMIMECapability[numberOfSupported];
                // Matches are copied in their original order, so the first entry is the first
                // match in the attribute.
                buffer.copyInto(result);
            }
        }//end if
        return result;
    }

    /**
     * Returns a hash code value for this attribute. This method is used to
     * improve performance for data input into hash tables.
     *
     * @return a hash code value for this attribute.
     */
    public int hashCode() {
        int result = this.oid.hashCode();
        // Only the first capability feeds the hash. Equal attributes have equal first elements, so
        // this agrees with equals. Null and empty arrays both hash to the OID's hash alone.
        if ((capabilities != null) && (capabilities.length > 0)) {
            result += capabilities[0].hashCode();
        }
        return result;
    }

    /**
     * S/MIME capabilities attributes do not support multiple values.
     *
     * @return false, since S/MIME capabilities attributes do not support multiple values.
     */
    public boolean multipleAllowed() {
        // At most one value of this attribute is allowed.
        return false;
    }

    public ASN1Object toASN1Object() {
        return ASN.createSequenceOf(capabilities);
    }


    public String toString() {
        return toString(false);
    }

    /**
     * Get a string view of this attribute.
     * If the <CODE>verbose</CODE> flag is not set, only the names of the capability algorithms are listed
     * separated by a comma. Otherwise, each enclosed capability is listed numbered with its full string view.
     *
     * @param verbose <CODE>true</CODE> if a verbose view should be generated,
     * <CODE>false</CODE> for the short view (with identifier names only).
     * @return a string construction with the capabilities contained in this attribute.
     */
    public String toString(boolean verbose) {
        StringBuffer result = new StringBuffer();
        if ((capabilities != null) && (capabilities.length > 0)) {
            int numberOfCapabilities = capabilities.length;
            // The noun agrees with the count, e.g. 1 gives "1 capability:" and 3 gives "3
            // capabilities:".
            result.append("This SMIMECapabilities contains " + numberOfCapabilities + " " +
                "capabilit" + (numberOfCapabilities == 1? "y:\n" : "ies:\n"));
            for (int i = 0; i < numberOfCapabilities; i++) {
                if (verbose) {
                    // full description in this case
                    result.append("Capability No " + (i + 1) + ":\n");
                    result.append(capabilities[i] + "\n");
                } else {
                    // short names description in this case - identifiers are separated by commas
                    if (i > 0) {
                        result.append(", ");
                    }
                    // The short view shows only OID names, so two capabilities with the same ID
                    // but different parameters look the same here.
                    result.append(capabilities[i].getCapabilityID().getName());
                }
            }
        } else {
            result.append("This SMIMECapabilities does not contain any capability");
        }
        return result.toString();
    }

}
