package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;

/**
 * This class represents the MsgSigDigest.
 *
 * <p><i>MsgSigDigest           ::= OCTET STRING</i><br>
 * <i>id-aa-msgSigDigest OBJECT IDENTIFIER ::= { iso(1) member-body (2) us (840)</i><br>
 * <i>     rsadsi(113549) pkcs(1) pkcs9(9) smime(16) id-aa(2) 5 }</i><br>
 * <i>msgSigDigest ATTRIBUTE ::= {</i><br>
 * <i>    WITH SYNTAX MsgSigDigest</i><br>
 * <i>    EQUALITY MATCHING RULE octetStringMatch</i><br>
 * <i>    SINGLE VALUE TRUE</i><br>
 * <i>    ID id-aa-msgSigDigest</i><br>
 * <i>}</i>
 */
public class MsgSigDigest extends ESSAttributeValue {

    /** Constructor for ASN.1 combatibilty. */
    public MsgSigDigest(){}

    /**
     * Constructor for decoding.
     * @param asn1  The ASN.1 encoding of a MsgSigDigest
     */
    public MsgSigDigest(ASN1Object asn1){
        this();
        decode(asn1);
    }

    /**
     * Creates a MsgSigDigest Value from the passed SignerInfo.
     * @param signerInfo to calculate the signature from
     * @exception ESSException if the MsgSigDigset could not be produced
     */
    public MsgSigDigest(SignerInfo signerInfo) throws ESSException {
        this(signerInfo, null);
    }


    /**
     * Creates a MsgSigDigest Value from the passed SignerInfo.
     * @param signerInfo to calculate the signature from
     * @param provider  Security provider.
     * @exception ESSException if the MsgSigDigset could not be produced
     */
    public MsgSigDigest(SignerInfo signerInfo, SecurityProvider provider) throws ESSException {
        this();
        if (provider == null) {
            // A null provider falls back to the default security provider.
            provider = SecurityProvider.getSecurityProvider();
        }
        // The digest is taken over the signed attributes, so a SignerInfo without them cannot
        // yield a value.
        Attribute[] signedAttributes = signerInfo.getSignedAttributes();
        if ((signedAttributes == null) || (signedAttributes.length == 0))
            throw new ESSException("Cannot create MsgSigDigest from SignerInfo. No signed attributes included!");

        AlgorithmID algID = signerInfo.getDigestAlgorithm();
        try {
            // Hashes the DER encoding of the signed attributes as a SET OF, using the SignerInfo's
            // own digest algorithm.
            digest = provider.getHash(algID, DerCoder.encode(ASN.createSetOf(signedAttributes)));
        } catch(NoSuchAlgorithmException ex){
            throw new ESSException("Cannot calculate hash over signed attributes. Digest algorithm " +
                  algID.getAlgorithm().getName() + "not supported!");
        } catch(CodingException ex){
              throw new ESSException("Error encoding signed attributes: " + ex.getMessage());
        }
    }

    /**
     * Constructor.
     * @param digest  the digest of the SignerInfo
     */
    public MsgSigDigest(byte[] digest){
        this();
        // The array is stored without copying and returned as is by getDigest.
        this.digest = digest;
    }

    // Used for resolving classes.
    // This method makes all necessary Exception transformations !
    static Class loadClass(String s_name) {
        try { return Class.forName(s_name); }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage()); }
    }

    /**
     * Decodes the passed MsgSigDigest.
     * @param asn1  The ASN.1 encoding of an MsgSigDigest object
     */
    public void decode(ASN1Object asn1){
        // Expects an OCTET STRING whose value is a byte array; any other type fails with
        // ClassCastException.
        digest = (byte[])asn1.getValue();
    }

    /**
     * Compares this MsgSigDigest for equality with the given one.
     * @param o the MsgSigDigest to compare with
     * @return true, if the compared objects are equal
     */
    public boolean equals(Object o){
        if (this == o) { return true; }
        if (!(o instanceof MsgSigDigest)) { return false; }
        MsgSigDigest other = (MsgSigDigest)o;
        if (digest != null && other.digest != null) {
            // Digests are compared byte by byte. Two missing digests count as equal, a missing and
            // a present one as unequal.
            return CryptoUtils.equalsBlock(digest, other.digest);
        }
        return (digest == null && other.digest == null);
    }

    /**
     * Retrieves the ObjectID of oid, indicating the type of the value to store.
     * @return the ObjectID oid indicating the type of the value to store
     */
    public ObjectID getAttributeType(){ return MsgSigDigest.oid; }

    /**
     * Retrieves the digest.
     * @return the digest
     */
    public byte[] getDigest() { return digest; }

    /**
     * Computes the hashCode of this MsgSigDigest.
     * @return the hashCode of this object
     */
    public int hashCode(){
        // Derived from the digest bytes, so equal digests give equal hash codes.
        return Util.calculateHashCode(digest);
    }

    /**
     * Get the MsgSigDigest object as an ASN.1 type.
     * @return the MsgSigDigest object as an ASN.1 type
     */
    public ASN1Object toASN1Object(){
        return new OCTET_STRING(digest);
    }

    /**
     * Retrieves a string containing readable information about this MsgSigDigest object.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append(Util.toString(digest));
        return sb.toString();
    }

    /** Has debug mode been turned on ?. */
    private static boolean debugMode = DebugCMS.getDebugMode() && false;
    /** The oid of this Attribute. */
    public static final ObjectID oid = ObjectID.msgSigDigest;

    /** The digest of the SignerInfo. */
    private byte[] digest;

    /** Used for resolving classes. */
    static Class attributeClass;

    // register this class
    static { Attribute.register(oid,
                    attributeClass != null ? attributeClass
                        : (attributeClass = loadClass("iaik.smime.ess.MsgSigDigest"))); }
}
