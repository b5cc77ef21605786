package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Represents an SecurityLabel structure used by the Enhanced Security Services as defined in the <code>ESSSecurityLabel</code>
 * attribute
 * value. <br>
 * 
 * <pre>
 * ESSSecurityLabel ::= SET {
 *         security-policy-identifier SecurityPolicyIdentifier
 *         security-classification ClassificationDefault OPTIONAL,
 *         privacy-mark ESSPrivacyMark OPTIONAL,
 *         security-categories SecurityCategories OPTIONAL }
 * 
 * SecurityPolicyIdentifier ::= OBJECT IDENTIFIER
 *   
 * ClassificationDefault ::= INTEGER {
 *   unmarked(0),
 *   unclassified(1),
 *   restricted(2),
 *   confidential(3),
 *   secret(4),
 *   top-secret(5) } (0..ub-integer-options)
 * 
 * ESSPrivacyMark ::= CHOICE {
 *      pString PrintableString (SIZE (1..ub-privacy-mark-length)),
 *      utf8String UTF8String (SIZE (1.. ub-privacy-mark-length)) }
 *
 * SecurityCategories ::= SET SIZE (1..ub-security-categories) OF SecurityCategory
 *
 * SecurityCategory ::= SEQUENCE {
 *      type [0] IMPLICIT SECURITY-CATEGORY.&amp;id({SupportedSecurityCategories}),
 *      value [1] EXPLICIT SECURITY-CATEGORY.&amp;Type({SupportedSecurityCategories}{&#064;type})}
 * 
 * Functional <code>SecurityCategory</code> subtypes can be registered with this class by using the {@link #register}
 * method.
 * 
 * ub-integer-options INTEGER ::= 256
 * ub-privacy-mark-length INTEGER ::= 128
 * ub-security-categories INTEGER ::= 64
 * 
 * SECURITY-CATEGORY ::= TYPE-IDENTIFIER
 * </pre>
 * 
 */
public class ESSSecurityLabel extends ESSAttributeValue {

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
     * Cached Class object of ESSSecurityLabel.
     */
    static Class cachedClass;

    /**
     * Cached Class object of SecurityCategory.
     */
    static Class cachedCategoryClass;

    /**
     * Register the attribute type in the Attribute registry.
     */
    static {
        // Registers this class for the securityLabel OID when the class is initialized, so
        // Attribute decoding can create it. The Class object is cached in cachedClass.
        Attribute.register (ObjectID.securityLabel, (cachedClass != null) ? cachedClass : (cachedClass = loadClass ("iaik.smime.ess.ESSSecurityLabel")));
    }

    /**
     * The OBJECT ID for ESSSecurityLabel.
     */
    public static final ObjectID oid = ObjectID.securityLabel;

    /**
     * Registry for SecurityCategory implementations.
     */
    private static HashMap categoryRegistry;

    /**
     * ESSSecurityLabel has not yet been marked as sensitive.
     */
    public final static int UNMARKED = 0;

    /**
     * Information has been unmarked but has not been publicly released.
     */
    public final static int UNCLASSIFIED = 1;

    /**
     * Information has been disclosed to member organisations of an organisation.
     * May be professionals, competing organisations or countries.
     */
    public final static int RESTRICTED = 2;

    /**
     * Disclosure of information is limited. Unauthorised disclosure may result in
     * significant damage to the organisation.
     */
    public final static int CONFIDENTIAL = 3;

    /**
     * Disclosure of information is limited. Unauthorised disclosure may result in
     * serious damage to the organisation.
     */
    public final static int SECRET = 4;

    /**
     * Disclosure of information is limited. Unauthorised disclosure may result in
     * unrecoverable damage to the organisation.
     */
    public final static int TOP_SECRET = 5;

    /**
     * Maximum integer option.
     */
    public final static int UB_INTEGER_OPTIONS = 256;

    /**
     * Maximum length off the privacy mark text.
     */
    public final static int UB_PRIVACY_MARK_LENGTH = 128;

    /**
     * Maximum number of security categories.
     */
    public final static int UB_SECURITY_CATEGORIES = 64;

    /**
     * Classification names for security classification int values.
     */
    private static Hashtable classificationNames;

    static {
        // initialise the category registry
        categoryRegistry = new HashMap (5);
    }

    static {
        // initiailse the classification names
        classificationNames = new Hashtable ();
        // These are the default names for the six predefined values.
        // setSecurityClassificationNames replaces or removes the whole table for all instances.
        classificationNames.put (new Integer (UNMARKED), "unmarked");
        classificationNames.put (new Integer (UNCLASSIFIED), "unclassified");
        classificationNames.put (new Integer (RESTRICTED), "restricted");
        classificationNames.put (new Integer (CONFIDENTIAL), "confidential");
        classificationNames.put (new Integer (SECRET), "secret");
        classificationNames.put (new Integer (TOP_SECRET), "top-secret");
    }

    /**
     * The SecurityPolicyIdentifier identifies the security policy in the context of which the security label has been
     * created.
     */
    private ObjectID securityPolicyIdentifier;

    /**
     * The classification of the information.
     */
    private int securityClassification = -1; // not set


    /**
     * An optional string describing the ‘type’ of information.
     */
    private ASN1Object privacyMark;

    /**
     * The security-categories attribute type is used to specify the security categories in the context of a specific
     * security label.
     */
    private SecurityCategory[] securityCategories;

    /**
     * Constructs an empty ESSSecurityLabel.
     */
    public ESSSecurityLabel () {
    }

    /**
     * Constructs an ESSSecurityLabel object from its ASN.1 encoding.
     * 
     * @param essSecurityLabel
     *          the ASN.1 encoded ESSSecurityLabel data.
     * @exception CodingException
     *              if an error occurs while decoding of the ESSSecurityLabel.
     */
    public ESSSecurityLabel (ASN1Object essSecurityLabel) {
        this ();
        // decode the ASN structure
        decode (essSecurityLabel);
    }

    /**
     * Constructs an ESSSecurityLabel specifying the attributes mandatory security policy identifier required to initialise an
     * new ESSSecurityLabel object. All other attributes may be set later by using the corresponding setter methods.
     * 
     * @param securityPolicyIdentifier
     *          The OBJECT IDENTIFIER of the security policy on which this ESSSecurityLabel is based.
     * @throws NullPointerException
     *           if one of the given arguments is null.
     */
    public ESSSecurityLabel (ObjectID securityPolicyIdentifier) {
        this ();
        if (securityPolicyIdentifier == null) {
            throw new NullPointerException ("securityPolicyIdentifier must not be null!");
        }
        this.securityPolicyIdentifier = securityPolicyIdentifier;
    }

    /**
     * Loads the class with the given name.
     * 
     * @param classname
     *          The name of the class to load.
     * @return the loaded Class object.
     */
    static Class loadClass (String classname) {
        Class clazz;
        try {
            // A missing class becomes an Error instead of a checked exception. During static
            // initialization it makes the class fail to load.
            clazz = Class.forName (classname);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage ());
        }
        return clazz;
    }

    /**
     * Create a new SecurityCategory object based on specification in a SecurityCategory value from an ESSSecurityLabel object.
     * 
     * @param categoryType
     *          The object ID that uniquely identfies the type of security category to create.
     * @return category A new SecurityCategory object of specified type.
     * @exception InstantiationException
     *              If there is no SecurityCategory implemenation corresponding to the object identifier.
     */
    public static synchronized SecurityCategory create (ObjectID categoryType) throws InstantiationException {
        // The lookup is keyed by OID and synchronized with register. An unregistered OID gives
        // InstantiationException, which decode turns into an UnknownSecurityCategory.
        Class clazz = (Class) categoryRegistry.get (categoryType);
        if (clazz == null) {
            throw new InstantiationException ("No known implementation for " + categoryType.getName ());
        }
        // newInstance needs an accessible no-arg constructor. Its own InstantiationException
        // passes through unchanged, while IllegalAccessException is rewrapped.
        try {
            // create the object
            return (SecurityCategory) clazz.newInstance ();
        } catch (IllegalAccessException ex) {
            throw new InstantiationException ("Error when trying to create a "
                + clazz + "instance for " + categoryType + ": "
                + ex.getMessage ());
        }
    }

    /**
     * Decodes the ASN.1 encoded ESSSecurityLabel structure.
     * 
     * @param essSecurityLabel
     *          the ASN.1 encoded ESSSecurityLabel.
     * @exception CodingException
     *              if the ASN.1 data is invalid
     */
    public void decode (ASN1Object essSecurityLabel) {
        try {
            // ESSSecurityLabel ::= SET {
            //  security-policy-identifier SecurityPolicyIdentifier,
            //  security-classification ClassificationDefault OPTIONAL,
            //  privacy-mark ESSPrivacyMark OPTIONAL,
            //  security-categories SecurityCategories OPTIONAL }
            int cnt = essSecurityLabel.countComponents ();

            // A label holds the policy identifier plus at most three optional fields, so 1 to 4
            // components.
            if (cnt < 1 || cnt > 4) {
                throw new CodingException ("Invalid number of components: " + cnt);
            }
            boolean havePolicyIdentifier = false;

            // parse the ESSSecurityLabel components
            for (int i = 0; i < cnt; i++) {
                ASN1Object component = essSecurityLabel.getComponentAt (i);
                ASN asnType = component.getAsnType ();

                // Components are told apart by ASN.1 type, not position, since the SET may be
                // ordered. A repeated type overwrites the earlier value.
                if (asnType.equals (ASN.ObjectID)) {
                    // security policy identifier
                    this.securityPolicyIdentifier = (ObjectID) component;
                    havePolicyIdentifier = true;
                } else if (asnType.equals (ASN.INTEGER)) {
                    // security classification
                    this.securityClassification = ((BigInteger)
                        component.getValue ()).intValue ();

                } else if (asnType.equals (ASN.PrintableString)
                    || asnType.equals (ASN.UTF8String)) {
                    // privacy mark
                    this.privacyMark = component;
                } else if (asnType.equals (ASN.SET)) {
                    // Each element is SEQUENCE { [0] IMPLICIT OID, [1] EXPLICIT value }.
                    int c = component.countComponents ();
                    this.securityCategories = new SecurityCategory[c];
                    ASN1Object securityCategorySeq, categorySpec, categoryValue;
                    for (int n = 0; n < c; n++) {
                        securityCategorySeq = component.getComponentAt (n);
                        categorySpec = (CON_SPEC) securityCategorySeq.getComponentAt (0);
                        ((CON_SPEC) categorySpec).forceImplicitlyTagged (ASN.ObjectID);
                        // The [0] tag is implicit, so its content is forced to be read as an
                        // ObjectID before the type OID can be taken from it.
                        ObjectID categoryTypeId = (ObjectID) categorySpec.getValue ();

                        SecurityCategory securityCategory;
                        try {
                            // Unregistered category types are kept as UnknownSecurityCategory, so
                            // a label with foreign categories still decodes.
                            securityCategory = create (categoryTypeId);
                        } catch (InstantiationException ex) {
                            // "No known implementation for " message
                            securityCategory = new UnknownSecurityCategory (categoryTypeId);
                        }
                        // The [1] element is handed as received to the category's own decode.
                        categoryValue = securityCategorySeq.getComponentAt (1);
                        securityCategory.decode (categoryValue);
                        this.securityCategories[n] = securityCategory;
                    }
                } else {
                    throw new CodingException ("Invalid component type: " + asnType);
                }
            }
            // The policy identifier is the only mandatory field. It may appear at any position in
            // the set.
            if (!havePolicyIdentifier) {
                throw new CodingException ("Invalid ESSSecurityLabel encoding! Missing Security policy identifier!");
            }
        } catch (Throwable ex) {
            // rethrows the exception unchanged, also the checked CodingException
            throw sneakyThrow (ex);
        }
    }

    /**
     * Compares this ESSSecurityLabel to the given object.
     * 
     * @param obj
     *          the Object to compare with.
     * @return true If the given object describes the same ESSSecurityLabel, false otherwise.
     */
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ESSSecurityLabel)) {
            return false;
        }
        ESSSecurityLabel other = (ESSSecurityLabel) obj;
        try {
            // keeps the catch clause for CodingException legal
            if (false) {
                throw (CodingException) null;
            }
            // compare the encoded versions
            byte[] thisEncoded = DerCoder.encode (this.toASN1Object ());
            // Labels are compared by their DER encodings. A label without a policy identifier
            // makes toASN1Object throw CodingException, which the catch turns into false.
            byte[] otherEncoded = DerCoder.encode (other.toASN1Object ());
            return CryptoUtils.equalsBlock (thisEncoded, otherEncoded);
        } catch (CodingException ex) {
            // should NEVER occur
            return false;
        }
    }

    /**
     * The attribute type identifier of this attribute value.
     * 
     * @return AttributeType The ObjectID which uniquely identifies this Attribute value.
     */
    public ObjectID getAttributeType () {
        return oid;
    }

    /**
     * Returns the optional privacy mark of the security label as an ASN.1 encoded string.<br>
     * The ASN1Object returned by this method is a subtype of iaik.asn1.DirectoryString, either
     * a iaik.asn1.PrintableString or a iaik.asn1.UTF8String.
     *
     * @return privacyMark the optional privacy mark string associated with the document,
     *                     or <code>null</code> if no privcy mark has been set.
     */
    public ASN1Object getPrivacyMark () {
        return this.privacyMark;
    }

    /**
     * Returns the optional privacy mark of the security label as an Java String.
     * 
     * @return privacyMark the optional privacy mark string associated with the document,
     *         or <code>null</code> if no privcy mark has been set.
     */
    public String getPrivacyMarkString () {
        String privacyMarkString = null;
        if (this.privacyMark != null) {
            privacyMarkString = (String) privacyMark.getValue ();
        }
        return privacyMarkString;
    }

    /**
     * Returns the security categories included in the security label.
     *
     * @return securityCategories the optional securityCategories attribute of the security label as an
     *                            array of SecurityCategory objects, or <code>null</code> if no security categories
     *                            are
     *                            associated with the <code>ESSSecurityLabel</code>.
     */
    public SecurityCategory[] getSecurityCategories () {
        return this.securityCategories;
    }

    /**
     * Get the label that indicates the classification of the information.
     * 
     * @return the label that indicates the classification of the information.
     */
    public int getSecurityClassification () {
        // Returns -1 when no classification has been set.
        return this.securityClassification;
    }

    /**
     * Get the name associated with the security classification.
     * 
     * @return the name associated with the security classification, or <code>null</code> if no classification has been set.
     */
    public String getSecurityClassificationName () {
        // With the default table, -1 (unset) and any value without an entry give null.
        return getSecurityClassificationName (this.securityClassification);
    }

    /**
     * Get the name associated with the specified security classification int value.
     * 
     * @param classification
     *          the security classification within context of ESSSecurityLabel.
     * @return the name associated with the security classification.
     */
    public static String getSecurityClassificationName (int classification) {
        String name = null;
        // The shared table may have been set to null, which disables lookup. Entries that are not
        // Strings also give null.
        if (classificationNames != null) {
            Object obj = classificationNames.get (new Integer (classification));
            if (obj instanceof String) {
                name = (String) obj;
            }
        }
        return name;
    }

    /**
     * Return the security policy identifier asociated with this ESSSecurityLabel.
     * 
     * @return The security policy identifier asociated.
     */
    public ObjectID getSecurityPolicyIdentifier () {
        return this.securityPolicyIdentifier;
    }

    /**
     * Returns a hash code value for this ESSSecurityLabel. Two ESSSecurityLabel, that are reported to be equals, MUST return
     * the same hashcode. Correct implementation of this method is important when using hash data structures for storing
     * ESSSecurityLabel objects.
     * 
     * @return a hash code value for this ESSSecurityLabel.
     */
    public int hashCode () {
        // Only the policy identifier is hashed. Labels with equal encodings share it, so this
        // stays consistent with equals. Throws NullPointerException when no identifier is set.
        return this.securityPolicyIdentifier.hashCode ();
    }

    /**
     * Register an implementation for SecurityCategory object. Any new implementation of SecurityCategory must be registered
     * with ESSSecurityLabel before attempting to use it as a SecurityCategory.
     * 
     * @param categoryType
     *          The object ID that uniquely identfies the type of security category to register.
     * @param securityCategoryClass
     *          The Class object that extends SecurityCategory.
     */
    public static synchronized void register (ObjectID categoryType, Class securityCategoryClass) {
        // The class check uses the lazily cached SecurityCategory class. A later registration for
        // the same OID replaces the earlier one.
        if ( ((cachedCategoryClass != null) ? cachedCategoryClass : (cachedCategoryClass = loadClass ("iaik.smime.ess.SecurityCategory"))).isAssignableFrom (securityCategoryClass)) {
            // register only if securityCategoryClass extends SecurityCategory
            categoryRegistry.put (categoryType, securityCategoryClass);
        } else {
            throw new IllegalArgumentException ("Only classes extended from SecurityCategory can be registered!");
        }
    }

    /**
     * Sets the optional privacy mark of the security label as an ASN.1 encoded string.<br>
     * The ASN1Object set with this method must be a iaik.asn1.DirectoryString, i.e. subtype of
     * a iaik.asn1.PrintableString or a iaik.asn1.UTF8String.
     *
     * @param privacyMark the optional privacy mark string associated with the document,
     *                    or <code>null</code> to remove the privacy mark.
     * @exception IllegalArgumentException
     *              if the given privacy mark uses an invalid string type or has the invalid length.
     *
     */
    public void setPrivacyMark (ASN1Object privacyMark) {
        if (privacyMark != null) {
            ASN type = privacyMark.getAsnType ();
            // A PrintableString mark must have 1 to 128 characters, a UTF8String mark at least 1.
            if (type.equals (ASN.PrintableString)) {
                // check the string length
                int len = ((String) privacyMark.getValue ()).length ();
                if (len < 1 || len > UB_PRIVACY_MARK_LENGTH) {
                    throw new IllegalArgumentException ("ESSPrivacyMark has invalid length: " + len);
                }
                this.privacyMark = privacyMark;
            } else if (type.equals (ASN.UTF8String)) {
                // check the string length
                int len = ((String) privacyMark.getValue ()).length ();
                if (len < 1) {
                    throw new IllegalArgumentException ("ESSPrivacyMark has invalid length: " + len);
                }
                this.privacyMark = privacyMark;
            } else {
                throw new IllegalArgumentException ("Invalid essPrivacyMark type: " + type);
            }
        } else {
            // set to null
            this.privacyMark = null;
        }
    }

    /**
     * Sets the optional privacy mark of the security label as a Java String. The privacy mark will be encoded as a
     * iaik.asn1.UTF8String.
     *
     * @param privacyMark the optional privacy mark string associated with the document,
     *                    or <code>null</code> to remove the privacy mark.
     */
    public void setPrivacyMarkString (String privacyMark) {
        if (privacyMark != null) {
            setPrivacyMark (new UTF8String (privacyMark));
        } else {
            // set to null
            this.privacyMark = null;
        }
    }

    /**
     * Sets the security categories attribute of the security label as an array of  <code>SecurityCategory</code> objects.
     * To reset the security categories set the given array to <code>null</code>.
     * 
     * @param securityCategories
     *          the securityCategories to set.
     * @throws IllegalArgumentException
     *           if the given array contains more than <code>ESSSecurityLabel.UB_SECURITY_CATEGORIES</code> (64) elements.
     */
    public void setSecurityCategories (SecurityCategory[] securityCategories) {
        if (securityCategories != null) {
            // 64 is ub-security-categories. The array is stored as given, so later changes to it
            // show in this label. An empty array is accepted, and encoding then leaves out the
            // categories set.
            if (securityCategories.length > UB_SECURITY_CATEGORIES) {
                throw new IllegalArgumentException ("Only up to 64 security categories allowed!");
            }
            this.securityCategories = securityCategories;
        } else {
            // remove the category list
            this.securityCategories = null;
        }
    }

    /**
     * Set the security classification indicating the classification of the information. A security-classification value up
     * to UB-INTEGER-OPTIONS may be used. Values 0 to 5 are pre-defined.
     * 
     * @param securityClassification
     *          the int security classification label to set.
     */
    public void setSecurityClassification (int securityClassification) {
        // Only the upper bound 256 is checked. Negative values are stored and then treated as
        // unset by toASN1Object and toString.
        if (securityClassification > UB_INTEGER_OPTIONS) {
            throw new IllegalArgumentException ("Classification ("
                + securityClassification + ") out of range!");
        }
        this.securityClassification = securityClassification;
    }

    /**
     * Set the classification names associated with the security classification int values. To disable the classification name
     * lookup set the given Hashtable to null.
     * 
     * @param names
     *          the Hashtable with name associations for the security classification levels. The Hashtable maps java.lang.Integer
     *          keys
     *          to java.lang.String values.
     */
    public static void setSecurityClassificationNames (Hashtable names) {
        // Replaces the static table shared by all instances. null turns name lookup off.
        classificationNames = names;
    }

    /**
     * Returns the ASN.1 encoded form of this ESSSecurityLabel. This method encodes the ESSSecurityLabel based on its data it
     * holds. If this ESSSecurityLabel has been created from an ASN.1 encoded data structure, it will not return the original
     * ASN.1 encoded structure.
     * 
     * @return the ASN.1 encoded ESSSecurityLabel data.
     */
    public ASN1Object toASN1Object () {
        try {
            // The policy identifier is mandatory, so encoding without it fails.
            if (this.securityPolicyIdentifier == null) {
                throw new CodingException ("Cannot encode ESSSecurityLabel. Missing security policy identifier!");
            }

            // create the set with component ordering
            final ConstructedType essSecurityLabel = new SET (true);

            // The SET is created with component ordering, so the encoded order need not follow the
            // order of addition. This is why decode matches components by type.
            essSecurityLabel.addComponent (this.securityPolicyIdentifier);

            // -1 marks an unset classification, so only values of 0 and above are written.
            if (this.securityClassification > -1) {
                essSecurityLabel.addComponent (new INTEGER (this.securityClassification));
            }

            if (this.privacyMark != null) {
                essSecurityLabel.addComponent (this.privacyMark);
            }

            // An empty array is treated like null, because SecurityCategories needs at least one
            // element.
            if (this.securityCategories != null && this.securityCategories.length > 0) {
                // encode security categories
                // SecurityCategories ::= SET SIZE (1..ub-security-categories) OF SecurityCategory
                final ConstructedType categoriesSet = new SET (true);
                
                for (int i = 0; i < this.securityCategories.length; i++) {
                    // encode security category
                    // SecurityCategory ::= SEQUENCE {
                    //     type [0] IMPLICIT SECURITY-CATEGORY.&id({SupportedSecurityCategories}),
                    //     value [1] EXPLICIT SECURITY-CATEGORY.&Type({SupportedSecurityCategories}{@type})}
                    final ConstructedType securityCategory = new SEQUENCE ();
                    // The true flag makes the [0] tag implicit over the type OID, which matches
                    // forceImplicitlyTagged in decode.
                    CON_SPEC categoryType = new CON_SPEC (0, this.securityCategories[i].getType (), true);
                    securityCategory.addComponent (categoryType);
                    // The category supplies its own encoding as the second element.
                    securityCategory.addComponent (this.securityCategories[i].toASN1Object ());
                    
                    categoriesSet.addComponent (securityCategory);
                }
                
                essSecurityLabel.addComponent (categoriesSet);
            }

            return essSecurityLabel;
        } catch (Throwable ex) {
            // rethrows the exception unchanged, also the checked CodingException
            throw sneakyThrow (ex);
        }
    }

    /**
     * Returns a readable description of this ESSSecurityLabel.
     * 
     * @return a readable description of this ESSSecurityLabel.
     */
    public String toString () {
        return toString (false);
    }

    /**
     * Returns a readable description of this ESSSecurityLabel.
     *
     * @param onePerLine if set to true, each category will be shown on a single line.
     * @return a readable description of this ESSSecurityLabel.
     */
    public String toString (boolean onePerLine) {
        final StringBuffer sbuff = new StringBuffer ();

        // Assumes a policy identifier is set. A label without one throws NullPointerException
        // here.
        sbuff.append ("security-policy-identifier: ").append (this.securityPolicyIdentifier.getName ()).append ("\n");
        if (this.securityClassification > -1) {
            sbuff.append ("security-classification: ").append (this.securityClassification);
            if (classificationNames != null) {
                Object obj = classificationNames.get (new Integer (this.securityClassification));
                if (obj != null) {
                    sbuff.append (" (").append (obj).append (")");
                }
            }
            sbuff.append ("\n");
        }
        if (this.privacyMark != null) {
            sbuff.append ("privacy-mark: ").append (this.privacyMark.getValue ()).append ("\n");
        }

        if (this.securityCategories != null && this.securityCategories.length > 0) {
            int num = this.securityCategories.length;
            sbuff.append ("This ").append ("ESSSecurityLabel contains ");
            sbuff.append (num).append (" security categor");
            // For example, 1 gives "1 security category:" and 3 gives "3 security categories:".
            sbuff.append ( (num == 1) ? "y:\n" : "ies:\n");
            for (int i = 0; i < num; i++) {
                if (onePerLine) {
                    sbuff.append ("SecurityCategory No ");
                    sbuff.append (i + 1).append (" (type: ");
                    sbuff.append (this.securityCategories[i].getType ().getName ());
                    sbuff.append ("):\n");
                    sbuff.append (this.securityCategories[i]).append ("\n");
                } else {
                    if (i > 0) {
                        sbuff.append (", ");
                    }
                    sbuff.append (this.securityCategories[i].getType ().getName ());
                }
            }
        }
        return sbuff.toString ();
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
