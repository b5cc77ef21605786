package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * A PasswordRecipientInfo is used for password-based encryption of a content
 * encryption key. Each PasswordRecipientInfo carries the information necessary
 * to allow a single recipient to recover the content encryption key. The content encryption
 * key is protected using a symmetric key-encryption key, which, in turn, may be
 * derived from a password.
 */
public class PasswordRecipientInfo extends RecipientInfo
{

    /**
     * Debugging enabled?
     */
    private static boolean debugMode2 = DebugCMS.getDebugMode() && false;

    /**
     * The key derivation algorithm to be used to derive a KEK from password.
     */
    AlgorithmID keyDerivationAlgorithm;

    /**
     * The algorithm parameters for decrypting/encrypting the key with the
     * derived KEK.
     */
    AlgorithmParameters algorithmParameters;

    /**
     * The key-encryption key (derived key, password-based encryption key).
     */
    Key keyEncryptionKey;

    /**
     * The wrapped content-encryption key. Arrays passed in are stored without copying.
     */
    byte[] encryptedKey;




    /**
     * Sets the version field to 0.
     */
    public PasswordRecipientInfo ()
    {
        // Version 0 is shared with KeyTransRecipientInfo, so RecipientInfo tells the two apart by
        // class when encoding and when reporting the type.
        super.version_ = 0;
    }



    /**
     * Constructs a new instance and initializes it with the ASN.1 encoded
     * value contained in the specified ASN1Object.
     *
     * @param asn1 the ASN1Object that contains the ASN.1 encoded value to be parsed
     */
    public PasswordRecipientInfo (ASN1Object asn1)
    {
        this();
        decode(asn1);
    }



    /**
     * Constructs a new instance and initializes it with the ASN.1 encoded
     * value contained in the specified ASN1Object.
     *
     * @param asn1 the ASN1Object that contains the ASN.1 encoded value to be parsed
     * @param provider the security provider to be used (may be null)
     */
    public PasswordRecipientInfo (ASN1Object asn1, SecurityProvider provider)
    {
        this();
        this.securityProvider_ = provider;
        decode(asn1);
    }



    /**
     * Constructs a new instance and initializes it with the specified arguments.
     * 
     * @param keyDerivationAlgorithm_ the algorithm that was used to derive the key-encryption key from the
     * password (may be null)
     * @param keyEncryptionAlgorithm the algorithm that is used to encrypt the symmetric key
     * @param encryptedKey the encrypted symmetric key
     */
    public PasswordRecipientInfo (AlgorithmID keyDerivationAlgorithm_,
                                  AlgorithmID keyEncryptionAlgorithm,
                                  byte[] encryptedKey)
    {
        this();

        // The key derivation algorithm is optional and is cloned only if given.
        // keyEncryptionAlgorithm must not be null.
        if (keyDerivationAlgorithm_ != null)
            this.keyDerivationAlgorithm = (AlgorithmID)keyDerivationAlgorithm_.clone();
        this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
        this.encryptedKey = encryptedKey;
    }


    /**
     * Constructs a new instance and initializes it with the specified arguments.
     * 
     * @param keyEncryptionAlgorithm the algorithm that is used to encrypt the symmetric key
     * @param keyEncryptionKey the key to be used to encrypt the symmetric key
     */
    public PasswordRecipientInfo (AlgorithmID keyEncryptionAlgorithm,
                                  Key keyEncryptionKey)
    {
        this(keyEncryptionAlgorithm, keyEncryptionKey, null);
    }


    /**
     * Constructs a new instance and initializes it with the specified arguments.
     * 
     * @param keyEncryptionAlgorithm the algorithm that is used to encrypt the symmetric key
     * @param keyEncryptionKey the key to be used to encrypt the symmetric key
     * @param algorithmParameters the algorithm parameters to be used for encryption of the symmetric key
     */
    public PasswordRecipientInfo (AlgorithmID keyEncryptionAlgorithm,
                                  Key keyEncryptionKey, AlgorithmParameters algorithmParameters)
    {
        this();

        this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
        this.keyEncryptionKey = keyEncryptionKey;
        this.algorithmParameters = algorithmParameters;
    }


    /**
     * Constructs a new instance and initializes it with the specified arguments.
     * 
     * @param keyEncryptionAlgorithm the algorithm that is used to encrypt the symmetric key
     * @param encryptedKey the encrypted symmetric key
     */
    public PasswordRecipientInfo (AlgorithmID keyEncryptionAlgorithm,
                                  byte[] encryptedKey)
    {
        this();

        this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
        // keyEncryptionKey stays null here, so encryptKey fails until a password-based decryptKey
        // sets it.
        this.encryptedKey = encryptedKey;
    }


    /**
     * Constructs a new instance and initializes it with the specified arguments.
     * 
     * @param password the password as char array
     * @param keyDerivationAlgorithm the algorithm that is used to derive the key-encryption key from the password
     * @param saltParameters the parameters for key derivation (may be null)
     * @param keyEncryptionAlgorithm the algorithm that is used to encrypt the symmetric key
     * @param algorithmParameters to be used for encryption of the symmetric key
     */
    public PasswordRecipientInfo (char[] password,
                                  AlgorithmID keyDerivationAlgorithm,
                                  AlgorithmParameterSpec saltParameters,
                                  AlgorithmID keyEncryptionAlgorithm,
                                  AlgorithmParameters algorithmParameters)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        this(password, keyDerivationAlgorithm,
                       saltParameters,
                       keyEncryptionAlgorithm,
                       algorithmParameters,
                       null);
    }


    /**
     * Constructs a new instance and initializes it with the specified arguments.
     * 
     * @param password the password as char array
     * @param keyDerivationAlgorithm the algorithm that is used to derive the key-encryption key from the password
     * @param saltParameters the parameters for key derivation (may be null)
     * @param keyEncryptionAlgorithm the algorithm that is used to encrypt the symmetric key
     * @param algorithmParameters the algorithm parameters to be used for encryption of the symmetric key
     * @param provider the security provider to be used (may be null)
     */
    public PasswordRecipientInfo (char[] password,
                                  AlgorithmID keyDerivationAlgorithm,
                                  AlgorithmParameterSpec saltParameters,
                                  AlgorithmID keyEncryptionAlgorithm,
                                  AlgorithmParameters algorithmParameters,
                                  SecurityProvider provider)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        this();

        this.securityProvider_ = provider;

        // The fallback provider is only local. securityProvider_ stays null when none is given, so
        // each later operation falls back to the default again.
        SecurityProvider prov = securityProvider_;
        if (prov == null)
            prov = SecurityProvider.getSecurityProvider ();

        // keyDerivationAlgorithm must not be null here. The clone, not the argument, goes to
        // deriveKey, so the stored ID is the one used for derivation.
        this.keyDerivationAlgorithm = (AlgorithmID)keyDerivationAlgorithm.clone();
        this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
        this.algorithmParameters = algorithmParameters;
        this.keyEncryptionKey = prov.deriveKey(password, this.keyDerivationAlgorithm,
                                                         saltParameters);
    }



    /**
     * Expects SEQUENCE { version, [0] keyDerivationAlgorithm OPTIONAL, keyEncryptionAlgorithm,
     * encryptedKey }, read by position.
     */
    public void decode (ASN1Object asn1)
    {
        SecurityProvider prov = securityProvider_;
        if (prov == null)
            prov = SecurityProvider.getSecurityProvider ();

        int componentPos = 0;
        ASN1Object componentAsn1;

        this.version_ = ((BigInteger)asn1.getComponentAt (componentPos++).getValue ()).intValue ();

        // check if keyDerivationAlgorithm is set (optional)
        if (asn1.countComponents () == 4) {

            // Four components mean [0] is present. With three, keyDerivationAlgorithm is left
            // untouched. The [0] tag is implicit, so its content must be treated as a SEQUENCE
            // before it can be read as an AlgorithmID.
            componentAsn1 = (CON_SPEC)asn1.getComponentAt (componentPos++);
            ((CON_SPEC)componentAsn1).forceImplicitlyTagged (ASN.SEQUENCE);

            this.keyDerivationAlgorithm = new AlgorithmID ((ASN1Object)componentAsn1.getValue ());
        }

        this.keyEncryptionAlgorithm_ = new AlgorithmID (asn1.getComponentAt (componentPos++));
        this.encryptedKey = (byte[])asn1.getComponentAt (componentPos++).getValue ();

        // Parameters are optional. Any failure is swallowed and algorithmParameters keeps its
        // previous value (null on a fresh instance), so unwrapping proceeds without them.
        try {
            algorithmParameters = prov.getAlgorithmParameters(keyEncryptionAlgorithm_);
        } catch (Exception e) {
            if (debugMode2)
                System.out.println("Cannot create AlgorithmParameters for " + keyEncryptionAlgorithm_.getAlgorithm().getName());
        }
    }



    /**
     * dummyKey is the already derived key-encryption key. recipient is ignored because a password
     * info carries no identifier.
     */
    public SecretKey decryptKey (Key dummyKey,
                                 KeyIdentifier recipient,
                                 String symmKeyEncAlgorithm)
    throws CMSException
    {
        SecretKey encryptionKey = null;

        SecurityProvider prov = securityProvider_;
        if (prov == null)
            prov = SecurityProvider.getSecurityProvider ();

        try {
            String kwa = symmKeyEncAlgorithm; // symmetric algorithm used for key-encryption
            // null and "RAW" both mean the caller names no wrap cipher. The null test comes first,
            // so equalsIgnoreCase is never called on null.
            if (kwa == null || symmKeyEncAlgorithm.equalsIgnoreCase("RAW")) {
                // try to derive from keyEncryptionAlgorithm
                String rawImpl = keyEncryptionAlgorithm_.getRawImplementationName();

                // try to get the key encryption algorithm used for key encipherment
                int idx = rawImpl.indexOf("Wrap") + "Wrap".length();
                // Takes the text after "Wrap" as the wrap cipher. For example, "abcWrapXYZ" gives
                // idx 7 and kwa "XYZ". Without "Wrap", indexOf returns -1 and idx is 3, the value
                // tested here. With "Wrap" at the end, idx equals the length. In both of those
                // cases kwa keeps the caller's value, which may be null or "RAW". The match is
                // case-sensitive.
                if (idx != -1 + "Wrap".length() && idx < rawImpl.length()) {
                    kwa = rawImpl.substring(idx);
                }
            }

            // unwrap the encrypted key with the given key-encryption key
            encryptionKey = (SecretKey)prov.unwrapKey(encryptedKey,
                                                      keyEncryptionAlgorithm_,
                                                      dummyKey,
                                                      algorithmParameters,
                                                      kwa);
        }
        catch (Exception e) {
            // Any failure in unwrapping or in the SecretKey cast becomes a CMSException carrying
            // only the original message.
            throw new CMSException ("Unable to decrypt encrypted content-encryption key: "+e.getMessage ());
        }

        return encryptionKey;
    }




    public SecretKey decryptKey (char[] password)
       throws CMSException, InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        // Uses the stored derivation algorithm and no salt parameters. The null name makes the
        // wrap cipher come from keyEncryptionAlgorithm_.
        return decryptKey(password, keyDerivationAlgorithm, null, null);
    }



    public SecretKey decryptKey (char[] password,
                                 AlgorithmID keyDerivationAlgorithm,
                                 AlgorithmParameterSpec saltParameters,
                                 String symmKeyEncAlgorithm)
       throws CMSException, InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        SecurityProvider prov = securityProvider_;
        if (prov == null)
            prov = SecurityProvider.getSecurityProvider ();

        // The derived key is also stored as keyEncryptionKey, so a later encryptKey on this
        // instance uses it.
        keyEncryptionKey = prov.deriveKey(password, keyDerivationAlgorithm, saltParameters);

        return decryptKey(keyEncryptionKey, null, symmKeyEncAlgorithm);
    }



    public SecretKey decryptKey (char[] password, String symmKeyEncAlgorithm)
    throws CMSException, InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        return decryptKey(password, keyDerivationAlgorithm, null, symmKeyEncAlgorithm);
    }



    public void encryptKey (SecretKey key)
    throws CMSException
    {
        SecurityProvider prov = securityProvider_;
        if (prov == null)
            prov = SecurityProvider.getSecurityProvider ();

        // All preconditions are checked before wrapping. encryptedKey is replaced only after
        // wrapKey returns, so on any failure it keeps its previous value.
        if (keyEncryptionAlgorithm_ == null)
            throw new NullPointerException ("Unable to encrypt symmetric key. "+
                                            "Content-encryption algorithm is not set!");

        // keyEncryptionKey is set by the Key and password constructors or by a password-based
        // decryptKey. Otherwise this throws.
        if (keyEncryptionKey == null)
            throw new NullPointerException ("Unable to encrypt symmetric key. "+
                                            "Key encryption key is not set!");

        if (key == null)
            throw new NullPointerException ("Cannot encrypt a null key!");


        try {
            this.encryptedKey = prov.wrapKey(key,
                                             keyEncryptionAlgorithm_,
                                             keyEncryptionKey,
                                             algorithmParameters);
        }
        catch (Exception e) {
            throw new CMSException ("Unable to encrypt the symmetric key: "+
                                     e.getMessage ()
                                   );
        }
    }



    /**
     * Returns the encrypted key as byte array.
     * 
     * @return the byte array containing the encrypted key, <tt>null</tt> if no key has been encrypted yet
     */
    public byte[] getEncryptedKey ()
    {
        return encryptedKey;
    }


    /**
     * Returns the encrypted key as byte array. The identifier is ignored.
     * 
     * @param id the recipient identifier
     * @return the byte array containing the encrypted key, <tt>null</tt> if no key has been encrypted yet
     */
    public byte[] getEncryptedKey (KeyIdentifier id)
    {
        return encryptedKey;
    }



    /**
     * Returns the algorithm identifier of the key derivation algorithm.
     * 
     * @return the AlgorithmID of the key derivation algorithm
     */
    public AlgorithmID getKeyDerivationAlgorithm ()
    {
        return keyDerivationAlgorithm;
    }



    /**
     * Since a PasswordRecipientInfo contains no identifying information,
     * this function returns an empty array.
     */
    public KeyIdentifier[] getRecipientIdentifiers ()
    {
        // Together with both isRecipientInfoFor methods below, this means lookups by identifier or
        // certificate never select this info.
        return new KeyIdentifier[0];
    }



    /**
     * Returns always false.
     * 
     * @param id the recipient identifier
     * @return always false
     */
    public boolean isRecipientInfoFor (KeyIdentifier id)
    {
        return false;
    }



    /**
     * Returns always null.
     * 
     * @param cert the certificate
     * @return always null
     */
    public CertificateIdentifier isRecipientInfoFor (X509Certificate cert)
    {
        return null;
    }



    public ASN1Object toASN1Object ()
    {
        // Field order must match decode: version, optional [0] derivation algorithm,
        // key-encryption algorithm, OCTET STRING. decode relies on the component count to spot
        // [0].
        if (keyEncryptionAlgorithm_ == null)
            throw new NullPointerException ("keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");

        if (encryptedKey == null)
            throw new NullPointerException ("encryptedKey field of this PasswordRecipientInfo not set!");

        ConstructedType retval = new SEQUENCE ();
        retval.addComponent (new INTEGER (version_));
        if (keyDerivationAlgorithm != null)
            retval.addComponent (new CON_SPEC (0, keyDerivationAlgorithm.toASN1Object (), true));
        retval.addComponent (keyEncryptionAlgorithm_.toASN1Object ());

        retval.addComponent (new OCTET_STRING (encryptedKey));
        return retval;
    }



    public String toString ()
    {
        StringBuffer retval = new StringBuffer ();
        retval.append ("version: ").append(version_).append("\n");

        if (keyDerivationAlgorithm != null) {
            retval.append ("keyDerivationAlgorithm: ")
                  .append (keyDerivationAlgorithm).append("\n");
        }

        retval.append ("keyEncryptionAlgorithm: ")
              .append (keyEncryptionAlgorithm_).append("\n");
        // Only a short prefix of the wrapped key is printed, followed by "...".
        retval.append ("encryptedKey: ")
              .append (encryptedKey == null ? "not set" : Util.toString (encryptedKey, 0, 5))
              .append ("...");
        return retval.toString ();
    }

}
