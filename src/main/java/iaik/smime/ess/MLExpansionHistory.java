package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.Utils;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the attribute <i> mlExpansionHistory</i>: <pre>
 *
 * mlExpansionHistory ATTRIBUTE ::= {
 *      WITH SYNTAX SEQUENCE SIZE (1..ub-ML-ExpansionHistory)  OF MLData
 *      ID id-aa-mlExpandHistory
 * }
 *
 * id-aa-mlExpandHistory OBJECT IDENTIFIER ::= {iso(1) member-body(2)
 *      us(840) rsadsi(113549) pkcs(1) pkcs9(9) smime(16) id-aa(2) 3 }
 *
 * MLData ::= SEQUENCE {
 *	mailListIdentifier	EntityIdentifier,
 *	expansionTime		GeneralizedTime,
 *	mlReceiptPolicy		MLReceiptPolicy OPTIONAL
 * }
 *
 * ub-ML-ExpansionHistory INTEGER ::= 64
 *
 * MLReceiptPolicy ::= CHOICE {
 *	none [0]	NULL,
 *	insteadOf	[1] SEQUENCE OF  GeneralNames,
 *	inAdditionTo [2] SEQUENCE OF GeneralNames
 * }
 *
 * EntityIdentifier       ::= CHOICE {
 *	issuerAndSerialNumber  IssuerAndSerialNumber,
 *	subjectKeyIdentifier   SubjectKeyIdentifier
 * }
 *
 * SubjectKeyIdentifier   ::= OCTET STRING
 * </pre>
 */
public class MLExpansionHistory extends ESSAttributeValue{

    /** Constructor. */
    public MLExpansionHistory(){}

    /**
     * Constructor, parses ASN.1.
     * @param asn1 the ASN.1 encoding of an MLExpansionHistory
     */
    public MLExpansionHistory(ASN1Object asn1) {
        this();
        decode(asn1);
    }

    /**
     * Constructor, takes the first MLData object.
     * @param mlData the first MLData object in this history
     */
    public MLExpansionHistory(MLData mlData){
        this();
        // A single entry cannot exceed the bound of 64, so no overflow check is needed here.
        entries.addElement(mlData);
    }

    /**
     * Constructor, takes the MLData objects.
     * @param mlDataList the MLData objects to be added
     */
    public MLExpansionHistory(MLData[] mlDataList){
        this();
        setMLDataList(mlDataList);
    }

    /**
     * Adds the given MLData object to this history.
     * @param mlData the MLData object to be added
     */
    public void addMLData(MLData mlData){
         // The entry is added before the bound is checked. On overflow it is removed again, and
         // the exception carries all entries, including the new one.
         entries.addElement(mlData);
         int size = entries.size();
         if (size > UB_ML_EXPANSION_HISTORY){
            MLData[] all = (MLData[])Util.toArray(entries, MLData.class);
            entries.removeElementAt(size - 1);
            throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + size, all);
         }
    }

    /**
     * Used for resolving classes.
     * @param s_name the class name
     * @return the class specified by the given name
     */
    static Class loadClass(String s_name) {
        // A missing class surfaces as NoClassDefFoundError, so this can run in the static
        // initializer without a checked exception.
        try { return Class.forName(s_name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage()); }
    }

    /**
     * Retrieves the number of MLData objects that are present.
     * @return the number of MLData objects present
     */
    public int countMLDataEntries(){
        return entries.size();
    }

    /**
     * Decodes this object.
     * @param asn1 the ASN.1 encoding of the object
     */
    public void decode(ASN1Object asn1){
        // check length
        MLData[] arr = (MLData[])ASN.parseSequenceOf(asn1, MLData.class);
        // The bound of 64 is checked before anything is stored, so an oversized encoding leaves
        // the current entries unchanged.
        int size = arr.length;
        if (size > UB_ML_EXPANSION_HISTORY){
            throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + size, arr);
        }
        // Entries are appended, so decoding into a non-empty history keeps the earlier entries.
        for (int i = 0; i < arr.length; i++){
            entries.addElement(arr[i]);
        }
    }

    /**
     * Compares this object for equality with the given one.
     * @param o the object to compare with
     * @return true, if the compared objects are equal
     */
    public boolean equals(Object o){
        if (this == o) { return true; }
        if (!(o instanceof MLExpansionHistory)) { return false; }
        MLExpansionHistory other = (MLExpansionHistory)o;
        // Different entry counts can never give equal encodings, so both are not encoded here.
        if (entries.size() != other.entries.size()) {
            return false;
        }
        try {
            // Equality is decided on the DER encodings, so entry order matters. An encoding
            // failure counts as unequal.
            return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
                                            DerCoder.encode(other.toASN1Object()));
        } catch (CodingException ex){ return false; }
    }

    /**
     * Retrieves the ObjectID oid, indicating the type of the value to store.
     * @return the ObjectID oid indicating the type of the value to store
     */
    public ObjectID getAttributeType(){
        return oid;
    }

    /**
     * Retrieves the last MLData object.
     * @return the last MLData object
     */
    public MLData getLastMLData(){
        if (entries.isEmpty()) { return null; }
        // The last element is the one added most recently.
        return (MLData)entries.lastElement();
    }

    /**
     * Retrieves the MLData object corresponding to the given entity identifier.
     * @param entityIdentifier the EntityIdentifier of the required mail list
     * @return the MLData object belonging to the given EntityIdentifier value,
     *        null, if no such is present in this history
     */
    public MLData getMLData(EntityIdentifier entityIdentifier){
        // Returns the first matching entry in insertion order.
        Enumeration e = entries.elements();
        while (e.hasMoreElements()){
            MLData mlData = (MLData)e.nextElement();
            if (mlData.belongsTo(entityIdentifier)) { return mlData; }
        }
        return null;
    }

    /**
     * Get the attribute's values as encodable ASN.1 types.
     * @return the MLData objects present in this history
     */
    public MLData[] getMLDataList(){
       return (MLData[])Util.toArray(entries, MLData.class);
    }

    /**
     * Computes the hashCode of this MLExpansionHistory.
     * @return the hashCode of this object
     */
    public int hashCode(){
        // An empty history falls back to the identity hash. Otherwise the first entry's hash is
        // used, which equal histories share because their encodings match.
        if (entries.size() == 0) { return super.hashCode(); }
        return ((MLData)entries.firstElement()).hashCode();
    }

    /**
     * Set a new MLData object list .
     * @param mlDataList with the new values to be set
     */
    public void setMLDataList(MLData[] mlDataList){
         // A null array throws NullPointerException here. The bound is checked before clearing, so
         // an oversized list leaves the current entries intact.
         int size = mlDataList.length;
         if (size > UB_ML_EXPANSION_HISTORY){
            throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + size, mlDataList);
         }
         entries.removeAllElements();
         for (int i = 0; i< mlDataList.length; i++){
              entries.addElement(mlDataList[i]);
         }
     }

    /**
     * Get the ASN.1 structure.
     * @return the MLExpansionHistory as an ASN.1 structure
     */
    public ASN1Object toASN1Object(){
        return ASN.createSequenceOf(entries);
    }

    /**
     * Retrieves a string containing readable information about this object.
     * @return readable information about this object in a string
     */
    public String toString(){
        return toString(false);
    }

    /**
     * Retrieves a string containing readable information about this object.
     * @param details  if true, more details are given; otherwise only the
     * number of contained MLData objects is returned
     *
     * @return readable information about this object in a string
     */
    public String toString(boolean details){
        StringBuffer sb = new StringBuffer();
        int size = entries.size();
        sb.append("This MLExpansionHistory contains ");
        sb.append(size);
        sb.append(" MLData entr");
        // Gives "1 MLData entry" but "0 MLData entries" or "2 MLData entries".
        sb.append((size == 1 ? "y" : "ies"));
        sb.append((details ? ":" : "."));
        if (details){
            int i = 1;
            Enumeration e = entries.elements();
            while (e.hasMoreElements()){
                sb.append("\nMLData No ").append(i++).append(":\n");
                Utils.printIndented(((MLData)e.nextElement()).toString(), true, "  ", sb);
            }
        }
        return sb.toString();
    }

    /** Has debug mode been turned on ? */
    private static boolean debugMode = DebugCMS.getDebugMode() && false;
    /** The object identifier of this attribute. */
    public static final ObjectID oid = ObjectID.mlExpandHistory;
    /** Upper bound of size of the MLExpansionHistory. */
    public static final int UB_ML_EXPANSION_HISTORY = 64;

    /** A Vector of the stored MLData values. */
    private Vector entries = new Vector();

    /** Used for resolving classes. */
    static Class attributeClass;

    // register this class
    static { Attribute.register(oid,
                    attributeClass != null ? attributeClass
                        : (attributeClass = loadClass("iaik.smime.ess.MLExpansionHistory"))); }

}
