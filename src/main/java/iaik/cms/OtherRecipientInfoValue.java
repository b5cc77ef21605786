package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Specifies the value of a CMS OtherRecipientInfo.
 * This class can be extended to support own recipient infos which
 * cannot be handled by the IAIK package.
 * It has to be registered in the <code>OtherRecipientInfo</code> class
 * to get used by the parser.
 *
 * @see iaik.cms.RecipientInfo
 * @see iaik.cms.OtherRecipientInfo
 */
public abstract class OtherRecipientInfoValue implements ASN1Type
{


 /**
  * Creates an OtherRecipientInfoValue. Afterwards it might be initialized by using
  * the <code>decode</code> method.
  */
  public OtherRecipientInfoValue()
  {
  }


  /**
   * Returns the object identifier which identifies the type of this value
   * within the OtherRecipientInfo class.
   *
   * @return the object identifier.
   */
  public abstract ObjectID getType();

  /**
   * Receives only the oriValue component, not the enclosing OtherRecipientInfo SEQUENCE.
   * Subclasses also need a public no-arg constructor, because OtherRecipientInfo.create
   * instantiates them reflectively.
   */
  public abstract void decode(ASN1Object asn1);

 /**
  * Decrypts the encrypted key of this OtherRecipientInfo, thereby using
  * the data given in the parameters.
  *
  * @param key                   the key (for example private key) used for decryption.
  * @param keyIdentifier         the key identifier for getting the needed data.
  * @param keyEncryptionProvider the provider to be used for decryption.
  * @return                      the decrypted session key
  */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier keyIdentifier, String keyEncryptionProvider);
        

  /**
   * OtherRecipientInfo.encryptKey forwards the session key here unchanged.
   */
  public abstract void encryptKey(SecretKey sessionKey);

  public abstract byte[] getEncryptedKey(KeyIdentifier keyIdentifier);


 /**
  * Returns the key encryption algorithm, which is used to encrypt the content encryption key
  * with the recipients public key. It might be <code>null</code> if it has not been set.
  *
  * @return  the key encryption algorithm ID.
  */
  public AlgorithmID getKeyEncryptionAlgorithm()
  {
    // Only subclasses can set this, because the field is protected and this class has no setter.
    // OtherRecipientInfo copies the value only when it is constructed from this object.
    return keyEncryptionAlgorithm_;
  }


 /**
  * Returns the name of this value (same as
  * <code>getType().getName()</code>).
  *
  * @return  the name of this value.
  */
  public String getName()
  {
    // getType must not return null. OtherRecipientInfo rejects a null type when it is constructed
    // from a value.
    return getType().getName();
  }


  /**
   * Returned unchanged to callers of OtherRecipientInfo.getRecipientIdentifiers.
   */
  abstract public KeyIdentifier[] getRecipientIdentifiers();


  /**
   * Returns the SecurityProvider of this value.
   *
   * @return the SecurityProvider instance.
   */
  public SecurityProvider getSecurityProvider()
  {
    return securityProvider_;
  }


  public abstract boolean isRecipientInfoFor (KeyIdentifier keyIdentifier);

  public abstract CertificateIdentifier isRecipientInfoFor (X509Certificate certificate);


  /**
   * Sets the SecurityProvider to be used for cryptographic operations.
   *
   * @param securityProvider the SecurityProvider to be used.
   */
  public void setSecurityProvider(SecurityProvider securityProvider)
  {
    securityProvider_ = securityProvider;
  }


 /**
  * Returns the ASN.1 structure of this OtherRecipientInfoValue.
  *
  * @return the ASN.1 representation of this value.
  * @see #decode
  */
  public abstract ASN1Object toASN1Object();


  /**
   * May be null. This class never falls back to the default provider itself.
   */
  protected SecurityProvider securityProvider_;

  protected AlgorithmID  keyEncryptionAlgorithm_;

}
