package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.Key;
import java.util.HashMap;

import javax.crypto.SecretKey;

/**
 * Specifies CMS OtherRecipientInfo data type.<br>
 * This class can be used to store IDs and specific values of other recipient
 * information not already supported by the iaik.cms package.
 * For the supported formats have a look at iaik.cms.OtherRecipientInfoValue
 * Implementations for non-supported formats may be added by implementing own
 * sub-classes of <code>OtherRecipientInfoValue</code>.
 * It is encoded as follows:
 * <code><pre>
 *
 * OtherRecipientInfo ::= SEQUENCE {
 *    oriType ObjectID,
 *    oriValue ANY DEFINED BY oriType }
 * </pre></code>
 */

public class OtherRecipientInfo extends RecipientInfo
{


 /**
  * Creates an OtherRecipientInfo. Afterwards it might be initialized by using
  * the <code>decode</code> method.
  */
  public OtherRecipientInfo()
  {
    version_ = -1;
  }


 /**
  * Creates and initializes the OtherRecipientInfo by decoding asn1, 
  * an ASN1 data structure.
  *
  * @param asn1          the ASN1 data structure representing the OtherRecipientInfo.
  * @exception CodingException if the OtherRecipientInfo cannot be decoded.
  * @see #decode
  */
  public OtherRecipientInfo(ASN1Object asn1)
  {
    this();
    decode(asn1);
  }


 /**
  * Creates an OtherRecipientInfo from the given implementation of a OtherRecipientInfoValue-object.
  *
  * @param oriValue the implementation of a OtherRecipientInfoValue-object representing the OtherRecipientInfo. 
  * @exception NullPointerException if the value is <code>null</code> or has no type ID.
  */
  public OtherRecipientInfo(OtherRecipientInfoValue oriValue)
  {
    this();

    if (oriValue == null) {
      throw new NullPointerException("Cannot create OtherRecipientInfo from null value!");
    }

    value = oriValue;

    typeID = value.getType();
    if (typeID == null) {
      throw new NullPointerException("Cannot create OtherRecipientInfo. Missing type ID!");
    }
    // The algorithm and provider are copied from the value once, here. Later changes on the value
    // are not mirrored, except through setSecurityProvider, which updates both.
    keyEncryptionAlgorithm_ = value.getKeyEncryptionAlgorithm();
    securityProvider_ = value.getSecurityProvider();
  }


  /**
   * Creates and returns a new OtherRecipientInfoValue-object of the requested type.
   * Throws an InstantiationException if no such type is currently supported.
   *
   * @param    rType the ID of the requested OtherRecipientInfoValue-object
   *
   * @return   a new OtherRecipientInfoValue-object
   *
   * @exception InstantiationException if the requested type is not supported.
   */
  public static synchronized OtherRecipientInfoValue create(ObjectID rType) 
         throws InstantiationException
  {
    // Synchronized together with register, so a lookup never overlaps a registration.
    Class type = (Class)implementations.get(rType);

    if (type == null) {
      throw new InstantiationException("No known implementation for " + rType.getName());
    }
    try {
      // The registered class needs a public no-arg constructor. An access failure is reported as
      // an InstantiationException, so decode falls back to UnknownOtherRecipientInfoValue.
      return (OtherRecipientInfoValue)type.newInstance();
    }
    catch (IllegalAccessException ex) {
      throw new InstantiationException("Error when trying to create a " + type +
                                       "instance for " + rType + ": " + ex.getMessage());
    }
  }


  /**
   * Decodes the ASN.1 object into a OtherRecipientInfo
   *
   * @param asn1   the ASN1 data structure representing the OtherRecipientInfo.
   *
   * @exception CodingException  if the data cannot be decoded.
   * @see #toASN1Object
   */
  public void decode(ASN1Object asn1)
  {
    try {
      String tmpStr = "Cannot parse OtherRecipientInfo. ";

      if (!asn1.isA(ASN.SEQUENCE)) {
        throw new CodingException (tmpStr + "Invalid ASN.1 type (" + asn1.getAsnType() +
                                            "). Expected SEQUENCE!");
      }

      // Exactly two components are required, because oriValue is mandatory here, unlike the
      // optional value in OtherKeyAttribute.
      if (asn1.countComponents() != 2) {
        throw new CodingException(tmpStr + "Invalid number of components (" + 
                                           asn1.countComponents() + "). Expected 2!");
      }

      // The first component must be an ObjectID. Anything else fails the cast, and the error is
      // rethrown unchecked.
      typeID = (ObjectID)asn1.getComponentAt(0); 
      if (typeID == null) {
        throw new CodingException("Cannot create OtherRecipientInfo. Missing type ID!");
      }

      try {
        // Decoding sets only typeID and value. keyEncryptionAlgorithm_ and securityProvider_ are
        // not taken from the decoded value.
        value = create(typeID);
        value.decode(asn1.getComponentAt(1));
      }
      catch (InstantiationException ex) {
        // Unregistered types keep their raw value in a generic holder, so the structure can still
        // be re-encoded.
        value = new UnknownOtherRecipientInfoValue(typeID);
        value.decode(asn1.getComponentAt(1));
      }
    }
    catch (Throwable ex) {
      throw throwUnchecked(ex);
    }
  }


 /**
  * Decrypts the encrypted key of this OtherRecipientInfo, thereby using
  * the data given in the parameters.
  *
  * @param key                   the key (for example private key) used for decryption.
  * @param keyIdentifier         the key identifier for getting the needed data.
  * @param keyEncryptionProvider the provider to be used for decryption.
  * @return                      the decrypted session key
  * @see #encryptKey
  */
  public SecretKey decryptKey(Key key, KeyIdentifier keyIdentifier, String keyEncryptionProvider)
  {
    // All key operations delegate to value, which must first have been set by decode or by the
    // value constructor.
    return value.decryptKey(key, keyIdentifier, keyEncryptionProvider);
  }


 /**
  * Encrypts the given session key for the recipients of this OtherRecipientInfo.
  *
  * @param sessionKey            the symmetric session key to be encrypted.
  * @see #getEncryptedKey
  */
  public void encryptKey(SecretKey sessionKey)
  {
    value.encryptKey(sessionKey);
  }


 /**
  * Returns the encrypted session key for the given KeyIdentifier.
  *
  * @param   identifier the KeyIdentifier to be used for identification.
  * @return   the encrypted key
  * @see #isRecipientInfoFor
  */
  public byte[] getEncryptedKey(KeyIdentifier identifier)
  {
    return value.getEncryptedKey(identifier);
  }


  /**
   * Returns the key identifiers of the recipients for which this
   * OtherRecipientInfo contains the encrypted content-encryption
   * key.
   *
   * @return the recipient identifiers
   */
  public KeyIdentifier[] getRecipientIdentifiers()
  {
    return value.getRecipientIdentifiers();
  }


  /**
   * Checks if there are encrypted keys for the given key identifier
   * contained in this OtherRecipientInfo.
   *
   * @param   keyIdentifier the key identifier to check.
   * @return  <code>true</code>, if the recipient
   *          key identifier matches the given identifier.
   *          <code>false</code> otherwise
   */
  public boolean isRecipientInfoFor (KeyIdentifier keyIdentifier)
  {
    return value.isRecipientInfoFor(keyIdentifier);
  }


  /**
   * Checks if there are encrypted keys for the recipient with the given Certificate
   * contained in this OtherRecipientInfo, and returns the identifier of the 
   * recipient.
   *
   * @param   certificate the Certificate to check.
   * @return  the CertificateIdentifier of the corresponding recipient
   */
  public CertificateIdentifier isRecipientInfoFor (X509Certificate certificate)
  {
    return value.isRecipientInfoFor(certificate);
  }


  /**
   * Registers the given class to be used for objects with the given type.
   * A class may be registered multiple times for different OIDs. 
   * Implementing classes must be sub-classes of <code>OtherRecipientInfoValue</code>.
   *
   * @param type the ObjectID identifying the OtherRecipientInfoValue type.
   * @param ori the implementing class to be registered.
   */
  public static synchronized void register(ObjectID type, Class ori)
  {
    // Checked at registration so that the cast in create cannot fail. Registering the same type
    // again replaces the earlier class.
    if (!OtherRecipientInfoValue.class.isAssignableFrom(ori)) {
      throw new IllegalArgumentException("Only classes extended from " +
                                         "OtherRecipientInfoValue can be registered!");
    }

    implementations.put(type, ori);
  }


  /**
   * Sets the SecurityProvider to be used for cryptographic operations.
   *
   * @param provider the SecurityProvider to be used.
   */
  public void setSecurityProvider(SecurityProvider provider)
  {
    securityProvider_ = provider;
    // The provider is passed on so that the value, which does the cryptography, uses the same
    // provider.
    value.setSecurityProvider(provider);
  }

 /**
  * Returns the ASN.1 structure of this OtherRecipientInfo.
  *
  * @return the OtherRecipientInfo as ASN.1 SEQUENCE
  * @see #decode
  */
  public ASN1Object toASN1Object()
  {
    ConstructedType retVal = new SEQUENCE();

    retVal.addComponent(typeID);
    // The OID written is this object's typeID, not value.getType().
    retVal.addComponent(value.toASN1Object());

    return retVal;
  }

 /**
  * Returns a String representing this OtherRecipientInfo.
  *
  * @return the String representation of the OtherRecipientInfo and its value.
  */
  public String toString()
  {
    StringBuffer strBuff = new StringBuffer();

    strBuff.append("oriType: " + typeID.getName() + "\n");
    // String concatenation prints a missing value as "null".
    strBuff.append(""+value);

    return strBuff.toString();
  }

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
  {
    throw (T)thrown;
  }

  // registered OtherRecipientInfoValue implementations, keyed by type ID
  private static HashMap implementations = new HashMap(5);

  ObjectID typeID;
  OtherRecipientInfoValue value;
}
