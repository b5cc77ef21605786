package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Recipient info for a symmetric key-encryption key that is identified by a KEKIdentifier rather
 * than by a certificate.
 */
public class KEKRecipientInfo extends RecipientInfo {

  /**
   * the debug flag
   */
  private static boolean debug = false;
  static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  KEKIdentifier kekIdentifier;

  SecretKey keyEncryptionKey;

  byte[] encryptedKey;

  AlgorithmParameters algorithmParameters;

  /**
   * Create the KEKRecipientInfo object.
   */
  public KEKRecipientInfo() {
    // Version 4 is used for newly built instances; decode replaces it with the version read from
    // the encoding.
    version_ = 4;
  }

  /**
   * parse the given recipient info
   * 
   * @param content
   *          the recipient info that should be parsed.
   */
  public KEKRecipientInfo(ASN1Object content) {
    this();
    decode(content);
  }

  /**
   * parse the given recipient info
   * 
   * @param content
   *          the recipient info that should be parsed.
   */
  public KEKRecipientInfo(ASN1Object content, SecurityProvider securityProvider) {
    this();
    // The provider is stored before decode so that decode uses it for the algorithm parameters.
    this.securityProvider_ = securityProvider;
    decode(content);
  }

  /**
   * create a KEKRecipientInfo object with the given attributes.
   * 
   * @param kekIdentifier
   *          the key identifier.
   * 
   * @param keyEncryptionAlgorithm
   *          the algorithm to be used to encrypt the symmetric key.
   * 
   * @param keyEncryptionKey
   *          the key used to encrypt the symmetric key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID keyEncryptionAlgorithm,
      SecretKey keyEncryptionKey) {
    this(kekIdentifier, keyEncryptionAlgorithm, keyEncryptionKey, null);
  }

  /**
   * create a KEKRecipientInfo object with the given attributes.
   * 
   * @param kekIdentifier
   *          the key identifier.
   * 
   * @param keyEncryptionAlgorithm
   *          the algorithm to be used to encrypt the symmetric key.
   * 
   * @param keyEncryptionKey
   *          the key used to encrypt the symmetric key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID keyEncryptionAlgorithm,
      SecretKey keyEncryptionKey, AlgorithmParameters params) {
    this();
    this.kekIdentifier = kekIdentifier;
    // The algorithm is cloned, so later changes to the caller's AlgorithmID do not alter this
    // recipient info.
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.keyEncryptionKey = keyEncryptionKey;
    algorithmParameters = params;
  }

  /**
   * create a KEKRecipientInfo object with the given attributes.
   * <p>
   * The provided arrays are not copied.
   * 
   * @param kekIdentifier
   *          the key identifier.
   * 
   * @param keyEncryptionAlgorithm
   *          the algorithm that have been used to encrypt the symmetric key.
   * 
   * @param encryptedKey
   *          the symmetric encrypted key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID keyEncryptionAlgorithm,
      byte[] encryptedKey) {
    this();
    this.kekIdentifier = kekIdentifier;
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.encryptedKey = encryptedKey;
  }

  /**
   * decode the given KEKRecipientInfo.
   * 
   * @param data
   *          the asn1 encoded KEKRecipientInfo.
   */
  public void decode(ASN1Object data) {
    // Falls back to the default provider when none was supplied.
    SecurityProvider securityProvider = this.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // Components are read in the order version, kekid, keyEncryptionAlgorithm, encryptedKey,
    // matching toASN1Object.
    version_ = ((BigInteger) data.getComponentAt(0).getValue()).intValue();
    kekIdentifier = new KEKIdentifier(data.getComponentAt(1));
    keyEncryptionAlgorithm_ = new AlgorithmID(data.getComponentAt(2));
    encryptedKey = (byte[]) data.getComponentAt(3).getValue();

    // A failure here is tolerated: algorithmParameters stays null and is passed as null to wrapKey
    // and unwrapKey.
    try {
      algorithmParameters = securityProvider.getAlgorithmParameters(keyEncryptionAlgorithm_);
    } catch (Exception e) {
      if (debug) {
        System.out.println("Cannot create AlgorithmParameters for "
            + keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }
  }

  /**
   * Decrypts the key used to encrypt content.
   * 
   * @param recipientPrivateKey
   *          the <code>SecretKey</code> used as key encryption key.
   * 
   * @param keyIdentifier
   *          a <code>KeyIdentifier</code> object holding the identifier of the
   *          key used to encrypt the content.
   * 
   * @param decryptionSecurityProvider
   *          the name of the security provider to be used to decrypt the key
   *          used to encrypt the content. If null is given, the value returned
   *          by getRawImplementationName() is used, i.e. a "raw" intsance of
   *          the encryption algorithm will be used to decrypt the encrypted
   *          content encryption key. If the string equals "RAW" a "raw"
   *          instance of the key encryption algorithm will be used, too.
   * @return the decrypted content-encryption key.
   */
  public SecretKey decryptKey(Key recipientPrivateKey, KeyIdentifier keyIdentifier,
      String decryptionSecurityProvider) throws CMSException, InvalidKeyException {
    SecurityProvider securityProvider = this.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // A null identifier skips the recipient check.
    if ((keyIdentifier != null) && !isRecipientInfoFor(keyIdentifier)) {
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    }

    // The key is used as a key-encryption key, so it must be a SecretKey despite the parameter
    // name.
    if (!(recipientPrivateKey instanceof SecretKey)) {
      throw new InvalidKeyException("Need a secret key for decrypting the content encryption key!");
    }

    try {
      String wrapper = decryptionSecurityProvider;
      // A null name and "RAW" in any letter case both select the raw implementation name.
      if ((wrapper == null) || wrapper.equalsIgnoreCase("RAW")) {
        wrapper = keyEncryptionAlgorithm_.getRawImplementationName();
        // use the part after "Wrap", if there is any
        int i = wrapper.indexOf("Wrap") + 4;
        // indexOf returns -1 when "Wrap" is absent, making i equal 3, so the whole name is kept. A
        // name ending in "Wrap" is also kept whole. For example, "FooWrapBar" gives i = 7 and
        // becomes "Bar".
        if ((i != 3) && (i < wrapper.length())) {
          wrapper = wrapper.substring(i);
        }
      }
      // Any failure is turned into a CMSException that carries only the original message.
      return securityProvider.unwrapKey(encryptedKey, keyEncryptionAlgorithm_,
          (SecretKey) recipientPrivateKey, algorithmParameters, wrapper);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: "
          + ex.getMessage());
    }
  }

  /**
   * Encrypt the key used to encrypt content.
   * 
   * @param contentKey
   *          the <code>SecretKey</code> used to encrypt content.
   */
  public void encryptKey(SecretKey contentKey) throws CMSException {
    SecurityProvider securityProvider = this.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // Inputs are checked before wrapping. On any failure, encryptedKey keeps its previous value.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException(
          "Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
    }

    if (keyEncryptionKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
    }

    if (contentKey == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    try {
      encryptedKey = securityProvider.wrapKey(contentKey, keyEncryptionAlgorithm_, keyEncryptionKey,
          algorithmParameters);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * get encryptedKey
   * <p>
   * Note: The encrypted key isn't cloned.
   * 
   * @return byte[]
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * return the encrypted symmetric key.
   * 
   * @param keyIdentifier
   *          the identifier of this recipient, or null to skip the check.
   * @return a byte array containing the encrypted symmetric key.
   * @throws CMSException
   *           if this recipient info does not belong to the given identifier.
   */
  public byte[] getEncryptedKey(KeyIdentifier keyIdentifier) throws CMSException {
    // A null identifier skips the recipient check.
    if ((keyIdentifier != null) && !isRecipientInfoFor(keyIdentifier)) {
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    }
    return encryptedKey;
  }

  /**
   * returns the recipient identifier of this data structure.
   * 
   * @return a KeyIdentifier representing the identity of this RecipientInfo, or
   *         null, if no KeyIdentifier is given for this RecipientInfo.
   */
  public KeyIdentifier getRecipientIdentifier() {
    return kekIdentifier;
  }

  /**
   * return all KeyIdentifiers of this RecipientInfo.
   * 
   * @return a KeyIdentifier[] array containing the identifier of this
   *         RecipientInfo.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // This always holds exactly one element, which is null when no identifier is set.
    return new KeyIdentifier[] { kekIdentifier };
  }

  /**
   * returns true, if this recipient info object has been created for the given
   * KeyIdentifier (recipient).
   * 
   * @param keyIdentifier
   * @return true, if this recipient info object has been created for the given
   *         KeyIdentifier
   */
  public boolean isRecipientInfoFor(KeyIdentifier keyIdentifier) {
    // kekIdentifier must be set, since it is the receiver of equals.
    return kekIdentifier.equals(keyIdentifier);
  }

  /**
   * A KEKRecipientInfo is not identified by a certificate.
   * 
   * @param cert
   * @return always null.
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    // Always null, because this recipient is matched by key identifier and never by certificate.
    return null;
  }

  /**
   * get an ASN1 object corresponding to this KEKRecipientInfo object.
   * 
   * @return the ASN1 object representing this KEKRecipientInfo.
   */
  public ASN1Object toASN1Object() {
    // Only these three fields are encoded. keyEncryptionKey and algorithmParameters are not needed
    // to produce the encoding.
    if (kekIdentifier == null) {
      throw new NullPointerException("kekid field of this KEKRecipientInfo not set!");
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KEKRecipientInfo not set!");
    }
    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this KEKRecipientInfo not set!");
    }
    ConstructedType data = new SEQUENCE();
    data.addComponent(new INTEGER(version_));
    data.addComponent(kekIdentifier.toASN1Object());
    data.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    data.addComponent(new OCTET_STRING(encryptedKey));
    return data;
  }

  /**
   * get a printable representation of this object.
   * 
   * @return a printable representation of this object.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("version: " + version_ + "\n");
    buff.append("kekid: " + kekIdentifier + "\n");
    buff.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    buff.append("encryptedKey: ");
    buff.append((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5));
    buff.append("...");
    return buff.toString();
  }

}
