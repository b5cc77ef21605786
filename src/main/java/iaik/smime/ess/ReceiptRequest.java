package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.DebugCMS;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;

/**
 * Wrapper class for a ReceiptRequest attribute.
 * A ReceiptRequest is an in-band message receipt request for a signed content.
 *
 * @see Receipt
 * @see ContentIdentifier
 */
public class ReceiptRequest extends ESSAttributeValue {

    /**
     * Switches debugging output for this class on or off.
     */
    private static boolean debugMode = false;

    /** The receipt request class. */
    static Class receiptRequestClass;

    /** The general names class. */
    static Class generalNamesClass;

    static {
        debugMode = (DebugCMS.getDebugMode() && debugMode);
        // Registers this class for the receiptRequest attribute type when the class is loaded;
        // attribute values parsed before that are not affected.
        Attribute.register(ObjectID.receiptRequest, (receiptRequestClass != null)
            ? receiptRequestClass
            : (receiptRequestClass = lookupClass("iaik.smime.ess.ReceiptRequest")));
    }

    /** the  object identifier for a  ReceiptRequest. */
    public static final ObjectID oid = ObjectID.receiptRequest;

    /**
     * The maximum number of entries in the receiptsTo list.
     */
    public static final int UP_RECEIPTS_TO = 16;

    /**
     * The ContentIdentifier to use for correlating this receipt request with
     * the signed receipt it triggers.
     */
    private ContentIdentifier signedContentIdentifier;

    /** The receipts from. */
    private ReceiptsFrom receiptsFrom;

    /**
     * The list of general names to which receipts to this request should be
     * sent to.
     */
    private GeneralNames[] receiptsTo;

    /**
     * Creates a new ReceiptRequest.
     */
    public ReceiptRequest() {
    }

    /**
     * Creates a new ReceiptRequest from the given ASN.1 structure.
     *
     * @param asn
     *            the ASN-1 encoding of the ReceiptRequest.
     * @throws CodingException
     *             if decoding from the given ASN1Object fails.
     */
    public ReceiptRequest(ASN1Object asn) {
        this();
        decode(asn);
    }

    /**
     * Creates a new ReceiptRequest from the given arguments.
     *
     * @param signedContentIdentifier
     *            the ContentIdentifier to use for coorelating this receipt
     *            request with the Receipt it triggers.
     * @param receiptsFrom
     *            the receipt type.
     * @param receiptsTo
     *            the receiving address list.
     * @throws IllegalArgumentException
     *             if signedContentIdentifier, receiptsFrom or receiptsTo are
     *             null, receiptsTo is empty or contains more entries as allowed
     *             by the ESS RFC.
     */
    public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom receiptsFrom,
            GeneralNames[] receiptsTo) {
        this();

        if (signedContentIdentifier == null) {
            throw new IllegalArgumentException(
                    "Cannot create " + "ReceiptRequest. Missing signed content identifier!");
        }

        if (receiptsFrom == null) {
            throw new IllegalArgumentException(
                    "Cannot create " + "ReceiptRequest. Missing reciptsFrom!");
        }

        if (receiptsTo == null || receiptsTo.length == 0) {
            throw new IllegalArgumentException(
                    "Cannot create " + "ReceiptRequest. Empty reciptsTo list!");
        }

        // The limit is UP_RECEIPTS_TO (16): 16 entries are accepted, 17 are rejected.
        if (receiptsTo.length > UP_RECEIPTS_TO) {
            throw new IllegalArgumentException("Cannot " + "create ReceiptRequest. Too many entries in reciptsTo list!");
        }

        this.signedContentIdentifier = signedContentIdentifier;
        this.receiptsFrom = receiptsFrom;
        this.receiptsTo = receiptsTo;
    }

    /**
     * Creates a new ReceiptRequest from the given arguments.
     *
     * @param signedContentIdentifier
     *            the ContentIdentifier to use for coorelating this receipt
     *            request with the Receipt it triggers.
     * @param receiptsFrom
     *            the receipt type.
     * @param receiptsTo
     *            the receiving address list.
     * @throws IllegalArgumentException
     *             if signedContentIdentifier, receiptsFrom or receiptsTo are
     *             null, receiptsTo is empty, contains more entries as allowed
     *             by the ESS RFC or contains an invalid email address.
     */
    public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom receiptsFrom,
            String[] receiptsTo) {
        this();

        if (signedContentIdentifier == null) {
            throw new IllegalArgumentException(
                    "Cannot create " + "ReceiptRequest. Missing signed content identifier!");
        }

        if (receiptsFrom == null) {
            throw new IllegalArgumentException(
                    "Cannot create " + "ReceiptRequest. Missing reciptsFrom!");
        }

        if (receiptsTo == null || receiptsTo.length == 0) {
            throw new IllegalArgumentException(
                    "Cannot create " + "ReceiptRequest. Empty reciptsTo list!");
        }

        if (receiptsTo.length > UP_RECEIPTS_TO) {
            throw new IllegalArgumentException("Cannot " + "create ReceiptRequest. Too many entries in reciptsTo list!");
        }

        this.signedContentIdentifier = signedContentIdentifier;
        this.receiptsFrom = receiptsFrom;
        // Each address becomes its own GeneralNames entry, so the output length equals the input
        // length.
        this.receiptsTo = new GeneralNames[receiptsTo.length];

        for (int i = 0; i < receiptsTo.length; i++) {
            // The only check made here is for an '@'; a null element fails with
            // NullPointerException.
            if (receiptsTo[i].indexOf("@") == -1) {
                throw new IllegalArgumentException("Invalid rfc822 email " + "address: " + receiptsTo[i]);
            }

            // Each entry holds a single rfc822Name built from the address as parsed by ESSUtil.
            this.receiptsTo[i] = new GeneralNames(new GeneralName(GeneralName.rfc822Name,
                    ESSUtil.parseAddress(receiptsTo[i])));
        }
    }

    /**
     * Loads the class with the given name.
     *
     * @param clazz
     *            the name of the class to load.
     * @return the loaded class.
     * @throws NoClassDefFoundError
     *             if the specified class does not exist.
     */
    static Class lookupClass(String clazz) {
        try {
            // The looked-up class is cached by the callers in a static field, so each name is
            // loaded only once.
            return (Class.forName(clazz));
        } catch (ClassNotFoundException ex) {
            // A missing class is turned into an error, since the caller cannot continue without
            // it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Parses this ReceiptRequest from the given ASN.1 structure. The given
     * ASN1Object must looke as follows:
     *
     * <pre>
     *   ReceiptRequest ::= SEQUENCE {
     *     signedContentIdentifier ContentIdentifier,
     *     reciptsFrom ReceiptsFrom,
     *     receiptsTo SEQUENCE SIZE (1..ub-receipts-to)) OF GeneralNames }
     *
     *    ub-receipts-to INTEGER ::= 16
     * </pre>
     *
     * @param asn1
     *            the asn1 data to parse the ReceiptRequest from.
     * @throws CodingException
     *             if decoding from the given ASN1Object fails.
     * @throws NullPointerException
     *             if <code>asn1</code> is null.
     */
    public void decode(ASN1Object asn1) {
        try {
            ASN type = asn1.getAsnType();

            // Only a SEQUENCE is accepted, and it must have exactly the three components read
            // below in fixed order.
            if (!type.equals(ASN.SEQUENCE)) {
                throw new CodingException("Invalid ReceiptRequest encoding: " + type + ". Expected SEQUENCE!");
            }

            int count = asn1.countComponents();

            if (count != 3) {
                throw new CodingException(
                        "Invalid ReceiptRequest " + "encoding. Invalid number of components: " + count);
            }

            // 1. signedContentIdentifier
            this.signedContentIdentifier = new ContentIdentifier(asn1.getComponentAt(0));
            if (this.signedContentIdentifier == null) {
                throw new CodingException("Missing " + "signed content identifier!");
            }

            // 2. receiptsFrom
            this.receiptsFrom = new ReceiptsFrom(asn1.getComponentAt(1));
            if (this.receiptsFrom == null) {
                throw new CodingException("Missing " + "receiptsFrom!");
            }

            // 3. receiptsTo
            this.receiptsTo = (GeneralNames[]) ASN.parseSequenceOf(asn1.getComponentAt(2),
                    (generalNamesClass != null) ? generalNamesClass : (generalNamesClass = lookupClass("iaik.asn1.structures.GeneralNames")));
            // Decoding applies the same 1 to 16 size rule as the constructors, so a decoded
            // request always meets it.
            if ((this.receiptsTo == null) || (this.receiptsTo.length == 0)) {
                throw new CodingException("Empty " + "reciptsTo list!");
            }

            if (this.receiptsTo.length > UP_RECEIPTS_TO) {
                throw new CodingException("Too many entries in reciptsTo list!");
            }
        } catch (CodingException ce) {
            // The CodingException leaves unchanged even though decode does not declare it, so
            // callers may still catch it by type.
            throw sneakyThrow(ce);
        }
    }
    
    /**
     * Compares this ReceiptRequest with the given Object for equality.
     *
     * @param that
     *            the Object to compare with for equality.
     * @return true if both Objects represent the same ReceiptRequest and false
     *         otherwise.
     */
    public boolean equals(Object that) {
        if (this == that) {
            return (true);
        }

        if (!(that instanceof ReceiptRequest)) {
            return false;
        }

        ReceiptRequest thiz = this;
        ReceiptRequest other = (ReceiptRequest) that;

        try {
            // toASN1Object() throws CodingException without declaring it;
            // this makes the handler below legal
            if (false) {
                throw (CodingException) null;
            }
            // compare blockwise as DER encoding makes sure that
            // each component is exactly the same.
            return CryptoUtils.equalsBlock(
                    DerCoder.encode(thiz.toASN1Object()),
                    DerCoder.encode(other.toASN1Object()));
        } catch (CodingException ex) {
            // False whenever either side cannot be encoded, so two requests created by the
            // no-argument constructor are equal only when they are the same object.
            return false;
        }
    }

    /**
     * Gets the attribute type of this ReceiptRequest.
     *
     * @return the ASN.1 object identifier id-aa-receiptRequest
     */
    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Gets the receipt type.
     *
     * @return the receiptsFrom
     */
    public ReceiptsFrom getReceiptsFrom() {
        return this.receiptsFrom;
    }

    /**
     * Gets the sender's list of destinations to which a signed receipt
     * conforming to this ReceiptRequest should be sent to if the
     * receiptsFrom.allOrFirstTier field of receiptsFrom is set to all ,
     * firstTierRecipients or the sender's list of destinations from which a
     * signed receipt should not be sent if the receiptsFrom.allOrFirstTier
     * field of receiptsFrom is set to allExcept . Each element in the list is
     * of type GeneralNames. Normally, an element will contain just one alias
     * value (either email or directory name).
     *
     * @return the sender's list of destinations.
     */
    public GeneralNames[] getReceiptsTo() {
        return this.receiptsTo;
    }
    
    /**
     * Gets the sender's list of destinations to which a signed receipt
     * conforming to this ReceiptRequest should be sent to if the
     * receiptsFrom.allOrFirstTier field of receiptsFrom is set to all ,
     * firstTierRecipients or the sender's list of destinations from which a
     * signed receipt should not be sent if the receiptsFrom.allOrFirstTier
     * field of receiptsFrom is set to allExcept.
     *
     * @return the sender's list of destinations.
     */
    public String[] getReceiptsToAddresses() {
        return ESSUtil.getMailAddresses(receiptsTo);
    }

    /**
     * Gets the ContentIdentifier which should be used for creating the
     * contentIdentifier attribute of the signed receipt.
     *
     * @return the ContentIdentifier to use for creating a corresponding signed
     *         receipt.
     */
    public ContentIdentifier getSignedContentIdentifier() {
        return this.signedContentIdentifier;
    }

    /**
     * Returns the hash code for this ReceiptRequest.
     *
     * @return a hash code value for this ReceiptRequest.
     */
    public int hashCode() {
        // Only the identifier is hashed; equals compares the full DER encoding.
        return (this.signedContentIdentifier == null) ? 0 : this.signedContentIdentifier.hashCode();
    }

    /**
     * Returns the ASN.1 encoding of this ReceiptRequest. The ASN.1 structure
     * will look as follows:
     *
     * <pre>
     *  ReceiptRequest ::= SEQUENCE {
     *    signedContentIdentifier ContentIdentifier,
     *    reciptsFrom ReceiptsFrom,
     *    receiptsTo SEQUENCE SIZE (1..ub-receipts-to)) OF GeneralNames }
     *
     *    ub-receipts-to INTEGER ::= 16
     * </pre>
     *
     * @return the ASN.1 encoding of this ReceiptRequest.
     * @throws CodingException
     *             if encoding fails.
     */
    public ASN1Object toASN1Object() {
        try {
            // These checks match the decode rules, so any structure returned here passes decode
            // again.
            if (this.signedContentIdentifier == null) {
                throw new CodingException("Missing " + "signed content identifier!");
            }

            if (this.receiptsFrom == null) {
                throw new CodingException("Missing " + "receiptsFrom!");
            }

            if ((this.receiptsTo == null) || (this.receiptsTo.length == 0)) {
                throw new CodingException("Empty " + "reciptsTo list!");
            }

            if (this.receiptsTo.length > UP_RECEIPTS_TO) {
                throw new CodingException("Too many entries in reciptsTo list!");
            }

            // The component order must stay identifier, receiptsFrom, receiptsTo, because decode
            // reads the components by position.
            ConstructedType result = new SEQUENCE();

            // 1. signedContentIdentifier
            result.addComponent(this.signedContentIdentifier.toASN1Object());

            // 2. receiptsFrom
            result.addComponent(this.receiptsFrom.toASN1Object());

            // 3. receiptsTo
            result.addComponent(ASN.createSequenceOf(this.receiptsTo));

            return result;
        } catch (CodingException ce) {
            throw sneakyThrow(ce);
        }
    }

    /**
     * Returns a string representation of this ReceiptRequest.
     *
     * @return a string representation of this ReceiptRequest.
     */
    public String toString() {
        return this.toString(false);
    }

    /**
     * Returns a string representation of this ReceiptRequest.
     *
     * @param verbose
     *            if more output is needed.
     * @return a string representation of this ReceiptRequest.
     */
    public String toString(boolean verbose) {
        StringBuffer result = new StringBuffer();

        result.append("signedContentIdentifier: " + this.signedContentIdentifier + "\n");
        result.append(((this.receiptsFrom != null) ? this.receiptsFrom.toString(verbose) : "receiptsFrom: null") + "\n");

        int length = 0;

        if (receiptsTo != null) {
            length = receiptsTo.length;
        }

        if (length > 0) {
            // Three entries give "Receipts should be sent to 3 users"; a single entry uses "user".
            result.append("Receipts " + "should be sent to " + length + ((length == 1) ? " user" : " users"));

            if (verbose == true) {
                result.append(":");

                for (int i = 0; i < length; i++) {
                    // Numbering starts at 1 for display, while the array index starts at 0.
                    result.append("\nUser No " + (i + 1) + ": " + this.receiptsTo[i]);
                }
            }
        } else {
            result.append("Empty receiptsTo list");
        }

        return result.toString();
    }

    /**
     * Rethrows the given exception unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the compiler treat the throwable as type T, so a checked
        // exception passes through without being declared; the RuntimeException return type lets
        // callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
