package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * A RecipientInfo contains the encrypted content-encryption key for a recipient.
 * RecipientInfo consists of an indication of the key type, an (optional)
 * identifier specifying which recipient key is used for decryption and the encrypted symmetric key.
 * The following subclasses of RecipientInfo are supported:
 * <ul>
 *  <li>KeyTransRecipientInfo (version 0 or 2) </li>
 *  <li>KekRecipientInfo (version 4)</li>
 *  <li>KeyAgreeRecipientInfo (version 3)</li>
 *  <li>PasswordRecipientInfo (version 0)</li>
 *  <li>OtherRecipientInfo (version -1)</li>
 *  </ul>
 */
public abstract class RecipientInfo implements ASN1Type
{

    /**
     * Debugging enabled?
     */
    private static boolean debugMode = DebugCMS.getDebugMode() && false;

    /**
     * Key transport recipient info.
     */
    public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;

    /**
     * Key agreement recipient info.
     */
    public static final int KEY_AGREE_RECIPIENT_INFO = 1;

    /**
     * Key encryption key recipient info.
     */
    public static final int KEK_RECIPIENT_INFO = 2;

    /**
     * Password recipient info.
     */
    public static final int PASSWORD_RECIPIENT_INFO = 3;

    /**
     * Other recipient info.
     */
    public final static int OTHER_RECIPIENT_INFO = 4;


    /**
     * The version number.
     */
    protected int version_;

    /**
     * The key encryption algorithm.
     */
    protected AlgorithmID keyEncryptionAlgorithm_;

    /**
     * The security provider.
     */
    protected SecurityProvider securityProvider_;


    /**
     * Subclasses must explicitly call this constructor. Will be called by the
     * respective RecipientInfo implementation.
     */
    protected RecipientInfo()
    {
    }


    
    /**
     * Creates a SET of RecipientInfo components for the given
     * vector filled with RecipientInfo objects.
     * 
     * @param recipientInfos_ the vector filled with RecipientInfo objects
     * @return the SET containing the recipient infos
     */
    public static SET createRecipientInfos(Vector recipientInfos_)
    throws CMSException
    {
        // Each element's version picks its CHOICE alternative. Versions 0 and 2 KeyTrans go in
        // untagged, 3 under [1], 4 under [2], non-KeyTrans version 0 under [3], and -1 under [4].
        // An empty vector gives an empty SET.
        SET recipientInfos = new SET();
        Object obj;
        ASN1Object asn;
        RecipientInfo r;
        int type;
        for ( Enumeration recInfos = recipientInfos_.elements();
              recInfos.hasMoreElements();
              )
        {
            obj = recInfos.nextElement();
            // A null element also fails this test and is rejected.
            if (!(obj instanceof RecipientInfo))
                throw new CMSException ("Only can add RecipientInfos to a SET OF RecipientInfos!");

            try {
                r = (RecipientInfo)obj;
                type = r.getVersion();

                switch (type) {
                    case 0:
                        // Version 0 alone cannot separate key transport from password infos, so
                        // the class decides. Any other version-0 subclass would also be encoded as
                        // [3].
                        if (r instanceof KeyTransRecipientInfo) {
                            recipientInfos.addComponent(r.toASN1Object());
                        } else { // version 0, not a KeyTransRecipientInfo: PasswordRecipientInfo
                            // The tag is implicit. parseRecipientInfo restores the SEQUENCE with
                            // forceImplicitlyTagged before decoding.
                            recipientInfos.addComponent(new CON_SPEC(3, r.toASN1Object(), true));
                        }
                        break;

                    case 2:
                        recipientInfos.addComponent(r.toASN1Object());
                        break;

                    case 3:
                        recipientInfos.addComponent(new CON_SPEC(1, r.toASN1Object(), true));
                        break;

                    case 4:
                        recipientInfos.addComponent(new CON_SPEC(2, r.toASN1Object(), true));
                        break;

                    case -1:
                        recipientInfos.addComponent(new CON_SPEC(4, r.toASN1Object(), true));
                        break;

                    default:
                        // Version 1 and any other unlisted value end here.
                        throw new CMSException ("Invalid RecipientInfo version: "+type);
                }
            }
            catch (CMSException e) {
                // Only CodingException is converted. Runtime exceptions from toASN1Object, such as
                // those for unset fields, propagate unchanged.
                throw new CMSException ("Error creating recipientInfo ASN1Object: "+e.getMessage());
            }
        }

        return recipientInfos;
    }



    /**
     * This method is used whether to create a new instance of this class or to re-init
     * an existing instance.
     *
     * @param    asn1    the RecipientInfo in ASN.1 encoding
     */
    public abstract void decode (ASN1Object asn1);


    /**
     * Decrypts the encrypted key contained in this RecipientInfo using the specified
     * decryption key and returns the decrypted key as plain SecretKey.
     *
     * @param keyDecryptionKey the key to be used to decrypt an encrypted key
     * @return the SecretKey corresponding to this RecipientInfo
     * @exception CMSException if no suitable private key cannot be determined
     * @exception InvalidKeyException if the key is wrong
     */
    public SecretKey decryptKey (Key keyDecryptionKey)
    throws CMSException, InvalidKeyException
    {
        // "RAW" is passed as the algorithm name. PasswordRecipientInfo treats it like null and
        // takes the wrap cipher from its algorithm ID.
        return decryptKey (keyDecryptionKey, null, "RAW");
    }



    /**
     * Decrypts the encrypted key contained in this RecipientInfo using the specified
     * decryption key and recipient identifier.
     *
     * @param keyDecryptionKey the key to be used to decrypt an encrypted key
     * @param recipient the recipient identifier to which the key shall be decrypted
     * @return the SecretKey corresponding to this RecipientInfo
     */
    public SecretKey decryptKey (Key keyDecryptionKey, KeyIdentifier recipient)
    throws CMSException, InvalidKeyException
    {
        return decryptKey (keyDecryptionKey, recipient, "RAW");
    }



    /**
     * Decrypts the encrypted key contained in this RecipientInfo using the specified
     * decryption key and returns the decrypted key as SecretKey.
     *
     * @param keyDecryptionKey the key to be used to decrypt an encrypted key
     * @param recipient the recipient identifier to which the key shall be decrypted
     * @param symmKeyEncAlgorithm the bulk encryption algorithm used for key encryption;
     * may be needed to determine the key length (if <tt>null</tt> the algorithm is determined
     * based on the given algorithm ID listed in the RecipientInfo)
     * @return the SecretKey corresponding to this RecipientInfo
     * @exception CMSException if no suitable private key cannot be determined
     * @exception InvalidKeyException if the key is wrong
     */
    public abstract SecretKey decryptKey (Key keyDecryptionKey,
                                          KeyIdentifier recipient,
                                          String symmKeyEncAlgorithm)
    throws CMSException, InvalidKeyException;


    /**
     * Decrypts the encrypted content-encryption key corresponding to this recipient info
     * using the specified key decryption key.
     *
     * @param keyDecryptionKey the key to be used to decrypt an encrypted key
     * @param symmKeyEncAlgorithm the bulk encryption algorithm used for key encryption;
     * may be needed to determine the key length (if <tt>null</tt> the algorithm is determined
     * based on the given algorithm ID listed in the RecipientInfo)
     * @return the SecretKey corresponding to this RecipientInfo
     */
    public SecretKey decryptKey (Key keyDecryptionKey, String symmKeyEncAlgorithm)
    throws CMSException, InvalidKeyException
    {
        return decryptKey (keyDecryptionKey, null, symmKeyEncAlgorithm);
    }


    /**
     * Encrypts the given content-encryption key for this recipient info.
     *
     * @param key the key to be encrypted into this RecipientInfo
     */
    public abstract void encryptKey (SecretKey key)
    throws CMSException;


    /**
     * Returns the encrypted key as byte array.
     *
     * @param recipient the recipient identifier
     * @return the encrypted key
     */
    public abstract byte[] getEncryptedKey (KeyIdentifier recipient)
    throws CMSException;


    /**
     * Returns the algorithm identifier of the key encryption algorithm.
     *
     * @return the AlgorithmID of the key encryption algorithm
     */
    public AlgorithmID getKeyEncryptionAlgorithm ()
    {
        return keyEncryptionAlgorithm_;
    }


    /**
     * Returns the recipient identifiers of this RecipientInfo.
     * 
     * @return the recipient identifiers
     */
    public abstract KeyIdentifier[] getRecipientIdentifiers ();


    /**
     * Returns the type of this RecipientInfo, which can be one of the following values:
     * <p><ul>
     * <li>{@link RecipientInfo#KEY_AGREE_RECIPIENT_INFO}</li>
     * <li>{@link RecipientInfo#KEK_RECIPIENT_INFO}</li>
     * <li>{@link RecipientInfo#KEY_TRANSPORT_RECIPIENT_INFO}</li>
     * <li>{@link RecipientInfo#PASSWORD_RECIPIENT_INFO}</li>
     * <li>{@link RecipientInfo#OTHER_RECIPIENT_INFO}</li>
     * </ul></p>
     *
     * @return the type of this RecipientInfo
     */
    public int getRecipientInfoType ()
    {
        int recipientInfoType = version_;
        // Mirrors the mapping in createRecipientInfos. A version not listed is returned unchanged
        // as the type.
        switch (version_) {
            case 0: // recipient info version 0
                // Version 0 is shared by key transport and password infos, so the class decides.
                if (this instanceof KeyTransRecipientInfo) {
                    recipientInfoType = KEY_TRANSPORT_RECIPIENT_INFO;
                } else {
                    recipientInfoType = PASSWORD_RECIPIENT_INFO;
                }
                break;
            case 2: // recipient info version 2
                recipientInfoType = KEY_TRANSPORT_RECIPIENT_INFO;
                break;
            case 3: // recipient info version 3
                recipientInfoType = KEY_AGREE_RECIPIENT_INFO;
                break;
            case 4: // recipient info version 4
                recipientInfoType = KEK_RECIPIENT_INFO;
                break;
            case -1: // Other recipient info
                recipientInfoType = OTHER_RECIPIENT_INFO;
                break;
        }
        return recipientInfoType;
    }


    /**
     * Returns the <code>SecurityProvider</code> set for this RecipientInfo.
     * 
     * @return the <code>SecurityProvider</code> set for this RecipientInfo, <tt>null</tt> if none is set
     */
    public SecurityProvider getSecurityProvider ()
    {
        return securityProvider_;
    }

    
    /**
     * Returns the version number.
     * 
     * @return the version number
     */
    public int getVersion ()
    {
        return this.version_;
    }



    /**
     * Checks if the RecipientInfo relates to the given recipient identifier.
     *
     * @param id the recipient identifier to check
     * @return true if the recipient identifier matches this RecipientInfo
     */
    public abstract boolean isRecipientInfoFor (KeyIdentifier id);


    /**
     * Checks if the RecipientInfo relates to the given X.509v3 certificate.
     * 
     * @param cert the X.509v3 certificate
     * @return the certificate identifier related to the given certificate if the certificate matches 
     * this RecipientInfo, <tt>null</tt> otherwise
     */
    public abstract CertificateIdentifier isRecipientInfoFor (X509Certificate cert);


    /**
     * Parses the given ASN1Object to a RecipientInfo.
     * <p>
     * <code>
     * RecipientInfo ::= CHOICE {<br>
     *   &nbsp;&nbsp;ktri KeyTransRecipientInfo,<br>
     *   &nbsp;&nbsp;[1] KeyAgreeRecipientInfo,<br>
     *   &nbsp;&nbsp;[2] KEKRecipientInfo,<br>
     *   &nbsp;&nbsp;[3] PasswordRecipientinfo,<br>
     *   &nbsp;&nbsp;[4] OtherRecipientInfo }<br>
     * </code>
     * </p>
     * @param recipientInfo the ASN1Object to be parsed
     * @return the RecipientInfo object parsed from the ASN1Object
     */
    public static RecipientInfo parseRecipientInfo (ASN1Object recipientInfo)
    throws CMSParsingException
    {
        return parseRecipientInfo(recipientInfo, null);
    }


    /**
     * Parses the given ASN1Object to a RecipientInfo
     * using the specified SecurityProvider.
     * <p>
     * <code>
     * RecipientInfo ::= CHOICE {<br>
     *   &nbsp;&nbsp;ktri KeyTransRecipientInfo,<br>
     *   &nbsp;&nbsp;[1] KeyAgreeRecipientInfo,<br>
     *   &nbsp;&nbsp;[2] KEKRecipientInfo,<br>
     *   &nbsp;&nbsp;[3] PasswordRecipientinfo,<br>
     *   &nbsp;&nbsp;[4] OtherRecipientInfo }<br>
     * </code>
     * </p>
     * @param recipientInfo the ASN1Object to be parsed
     * @param prov the SecurityProvider to use for decryption of the embedded key
     * @return the RecipientInfo object parsed from the ASN1Object
     */
    public static RecipientInfo parseRecipientInfo (ASN1Object recipientInfo, SecurityProvider prov)
    throws CMSParsingException
    {
        RecipientInfo recInfo = null;

        try {
            // An untagged SEQUENCE can only be the ktri alternative. Every other alternative is
            // context-tagged.
            if (recipientInfo.isA (ASN.SEQUENCE) ) {
                recInfo = new KeyTransRecipientInfo(recipientInfo);
                // Unlike the tagged alternatives, the provider is attached only after the
                // constructor has already decoded.
                recInfo.setSecurityProvider(prov);
            } else {
                // Anything that is neither a SEQUENCE nor a CON_SPEC fails this cast and is
                // wrapped below. The tag number equals the matching type constant, 1 to 4.
                int infoType = ((CON_SPEC)recipientInfo).getAsnType().getTag();
                ((CON_SPEC)recipientInfo).forceImplicitlyTagged(ASN.SEQUENCE);

                switch (infoType) {
                   case RecipientInfo.KEY_AGREE_RECIPIENT_INFO: // KeyAgreeRecipientInfo, 1
                       recInfo = new KeyAgreeRecipientInfo((ASN1Object)((CON_SPEC)recipientInfo).getValue(), prov);
                       break;

                   case RecipientInfo.KEK_RECIPIENT_INFO: // KEKRecipientInfo, 2
                       recInfo = new KEKRecipientInfo((ASN1Object)((CON_SPEC)recipientInfo).getValue(), prov);
                       break;

                   case RecipientInfo.PASSWORD_RECIPIENT_INFO: // PasswordRecipientinfo, 3
                       recInfo = new PasswordRecipientInfo((ASN1Object)((CON_SPEC)recipientInfo).getValue(), prov);
                       break;

                   case RecipientInfo.OTHER_RECIPIENT_INFO: // OtherRecipientInfo, 4
                       // OtherRecipientInfo is created without the provider.
                       recInfo = new OtherRecipientInfo((ASN1Object)((CON_SPEC)recipientInfo).getValue());
                       break;

                   // Tag 0 and tags above 4 end here.
                   default: throw new CMSParsingException ("Invalid RecipientInfo tag: "+infoType);
                }
            }


        } catch (Exception e) {
            // Every exception, including the one just thrown for an unknown tag, is rewrapped with
            // this prefix. Only its message is kept.
            throw new CMSParsingException ("Error parsing recipient info: "+e.getMessage());
        }

        return recInfo;
    }


    /**
     * Parses the given input stream to a RecipientInfo.
     * <p>
     * <code>
     * RecipientInfo ::= CHOICE {<br>
     *   &nbsp;&nbsp;ktri KeyTransRecipientInfo,<br>
     *   &nbsp;&nbsp;[1] KeyAgreeRecipientInfo,<br>
     *   &nbsp;&nbsp;[2] KEKRecipientInfo,<br>
     *   &nbsp;&nbsp;[3] PasswordRecipientinfo,<br>
     *   &nbsp;&nbsp;[4] OtherRecipientInfo }<br>
     * </code>
     * </p>
     * @param inputStream the stream to be parsed; to parse the ASN1Object a DerCoder is used (DER encoding)
     * @return the RecipientInfo object parsed from the input stream
     */
    public static RecipientInfo parseRecipientInfo (InputStream inputStream)
    throws CMSParsingException, IOException
    {
        return parseRecipientInfo (inputStream, null);
    }


    /**
     * Parses the given input stream to a RecipientInfo
     * using the specified SecurityProvider.
     * <p>
     * <code>
     * RecipientInfo ::= CHOICE {<br>
     *   &nbsp;&nbsp;ktri KeyTransRecipientInfo,<br>
     *   &nbsp;&nbsp;[1] KeyAgreeRecipientInfo,<br>
     *   &nbsp;&nbsp;[2] KEKRecipientInfo,<br>
     *   &nbsp;&nbsp;[3] PasswordRecipientinfo,<br>
     *   &nbsp;&nbsp;[4] OtherRecipientInfo }<br>
     * </code>
     * </p>
     * @param inputStream the stream to be parsed; to parse the ASN1Object a DerCoder is used (DER encoding)
     * @param prov the SecurityProvider to use for decryption of the embedded key
     * @return the RecipientInfo object parsed from the input stream
     */
    public static RecipientInfo parseRecipientInfo (InputStream inputStream, SecurityProvider prov)
    throws CMSParsingException, IOException
    {
        RecipientInfo recInfo = null;

        try {
            DerInputStream derInputStream = null;

            // An existing DerInputStream is reused so its position carries over.
            // parseRecipientInfos relies on this to read one element per call.
            if (inputStream instanceof DerInputStream) {
                derInputStream = (DerInputStream)inputStream;
            } else {
                derInputStream = new DerInputStream(inputStream);
            }

            // Reads exactly one DER object. Anything after it stays in the stream.
            ASN1Object asn1 = DerCoder.decode(derInputStream);
            recInfo = parseRecipientInfo(asn1, prov);
        }
        catch (CodingException e) {
            // Only coding errors are converted. IOException from reading passes through as
            // declared.
            throw new CMSParsingException("Error parsing recipient infos: "+e.getMessage());
        }

        return recInfo;
    }


    /**
     * Parses the given input stream to an array of RecipientInfo objects.
     * <p>
     * <code>
     * RecipientInfo ::= CHOICE {<br>
     *   &nbsp;&nbsp;ktri KeyTransRecipientInfo,<br>
     *   &nbsp;&nbsp;[1] KeyAgreeRecipientInfo,<br>
     *   &nbsp;&nbsp;[2] KEKRecipientInfo,<br>
     *   &nbsp;&nbsp;[3] PasswordRecipientinfo,<br>
     *   &nbsp;&nbsp;[4] OtherRecipientInfo }<br>
     * </code>
     * </p>
     * @param inputStream the stream to be parsed; to parse the ASN1Object a DerCoder is used (DER encoding)
     * @return the array of RecipientInfo objects parsed from the input stream
     */
    public static RecipientInfo[] parseRecipientInfos (InputStream inputStream)
    throws CMSParsingException, IOException
    {
        return parseRecipientInfos (inputStream, null);
    }


    /**
     * Parses the given input stream to an array of RecipientInfo objects
     * using the specified SecurityProvider.
     * <p>
     * <code>
     * RecipientInfo ::= CHOICE {<br>
     *   &nbsp;&nbsp;ktri KeyTransRecipientInfo,<br>
     *   &nbsp;&nbsp;[1] KeyAgreeRecipientInfo,<br>
     *   &nbsp;&nbsp;[2] KEKRecipientInfo,<br>
     *   &nbsp;&nbsp;[3] PasswordRecipientinfo,<br>
     *   &nbsp;&nbsp;[4] OtherRecipientInfo }<br>
     * </code>
     * </p>
     * @param inputStream the stream to be parsed; to parse the ASN1Object a DerCoder is used (DER encoding)
     * @param prov the SecurityProvider to use for decryption of the embedded key
     * @return the array of RecipientInfo objects parsed from the input stream
     */
    public static RecipientInfo[] parseRecipientInfos (InputStream inputStream, SecurityProvider prov)
    throws CMSParsingException, IOException
    {
        Vector recipientInfos = new Vector();
        RecipientInfo recInfo = null;

        DerInputStream derInputStream = null;

        if (inputStream instanceof DerInputStream) {
            derInputStream = (DerInputStream)inputStream;
        } else {
            derInputStream = new DerInputStream(inputStream);
        }

        DerInputStream recipientInfoStream = derInputStream.readSet();

        // The same stream serves every element, so each parseRecipientInfo call consumes exactly
        // one element. An empty SET yields an empty array.
        while(recipientInfoStream.nextTag() > -1)
        {
            recInfo = parseRecipientInfo (recipientInfoStream, prov);
            recipientInfos.addElement(recInfo);
        }

        // The array keeps the encoded order.
        RecipientInfo[] recInfos = new RecipientInfo[recipientInfos.size()];
        recipientInfos.copyInto(recInfos);
        return recInfos;
    }


    /**
     * Specifies the <code>SecurityProvider</code> that shall be used
     * for cryptographic operations.
     *
     * @param   provider   the SecurityProvider that should be used
     */
    public void setSecurityProvider (SecurityProvider provider)
    {
        // null is allowed. Operations then fall back to SecurityProvider.getSecurityProvider(), as
        // the subclasses shown do.
        this.securityProvider_ = provider;
    }



    /**
     * Gets a ASN1Object representing this RecipientInfo.
     *
     * @return the RecipientInfo represented in a ASN1Object ready for DER encoding
     */
    public abstract ASN1Object toASN1Object ();


    /**
     * Returns a string representation of this RecipientInfo.
     *
     * @return the string representation of this RecipientInfo
     */
    public abstract String toString ();

}
