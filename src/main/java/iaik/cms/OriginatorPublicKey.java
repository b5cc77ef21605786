/*
 * Holds a PublicKey as a CMS originator key identifier. A SecurityProvider parses and produces its
 * ASN.1 form: the one given to the constructor, or else the default one. decode and toASN1Object
 * turn a CMSException into a CodingException and rethrow it through throwUnchecked, so neither
 * method declares checked exceptions. Equality compares the keys' encoded bytes. hashCode also
 * uses the encoding, except for ESDH keys, which hash their Y value.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Specifies CMS OriginatorPublicKey data type:
 * <code><pre>
 *
 * OriginatorPublicKey ::= SEQUENCE {
 *   algorithm AlgorithmIdentifier,
 *   publicKey BIT STRING }
 * </pre></code>
 * The public key is decoded from and encoded to its ASN.1 representation
 * by the {@link SecurityProvider SecurityProvider} in use.
 */
public class OriginatorPublicKey implements KeyIdentifier
{

  public OriginatorPublicKey()
  {
  }

  public OriginatorPublicKey(ASN1Object asn1)
  {
    decode(asn1);
  }

  public OriginatorPublicKey(ASN1Object asn1, SecurityProvider securityProvider)
  {
    // The provider is set before decoding so that decode uses it instead of the default.
    securityProvider_ = securityProvider;
    decode(asn1);
  }

  public OriginatorPublicKey(PublicKey key)
  {
    if (key == null) {
      throw new IllegalArgumentException("Cannot create a OriginatorPublicKey. Missing public key!");
    }
    publicKey = key;
  }

  public void decode(ASN1Object asn1)
  {
    try {
      SecurityProvider securityProvider = securityProvider_;
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }

      try {
        publicKey = securityProvider.getOriginatorPublicKey(asn1);
      }
      catch (CMSException ex) {
        throw new CodingException(ex.getMessage());
      }
    }
    catch (Throwable ex) {
      throw throwUnchecked(ex);
    }
  }

  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof OriginatorPublicKey)) {
      return false;
    }
    OriginatorPublicKey orKey = (OriginatorPublicKey)obj;
    // Two distinct key objects with identical encodings count as equal.
    return CryptoUtils.equalsBlock(publicKey.getEncoded(), orKey.getPublicKey().getEncoded());
  }

  public int getKeyIdType()
  {
    return 4;
  }

  public String getKeyIdTypeName()
  {
    return "OriginatorPublicKey";
  }

  public PublicKey getPublicKey()
  {
    return publicKey;
  }

  public int hashCode()
  {
    // for ESDH just return hashcode of y-value
    if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
      // An ESDH key must implement DHPublicKey here, and only its public value Y feeds the hash.
      return ((DHPublicKey)publicKey).getY().hashCode();
    }
    return Util.calculateHashCode(publicKey.getEncoded());
  }

  public ASN1Object toASN1Object()
  {
    try {
      SecurityProvider securityProvider = securityProvider_;
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }

      try {
        return securityProvider.getASN1OriginatorPublicKey(publicKey);
      }
      catch(CMSException ex) {
        throw new CodingException("Cannot get ASN.1 representation of public key: "+ex.toString());
      }
    }
    catch (Throwable ex) {
      throw throwUnchecked(ex);
    }
  }

  public String toString()
  {
    StringBuffer strBuff = new StringBuffer();

    // The algorithm name is followed by "key:" with no space, as in "RSAkey:".
    strBuff.append(publicKey.getAlgorithm() + "key:\n");
    strBuff.append(publicKey);

    return strBuff.toString();
  }

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
  {
    // The cast to T is erased, so the original throwable propagates unchanged. The
    // RuntimeException return type lets callers write "throw throwUnchecked(ex)".
    throw (T)thrown;
  }

  private PublicKey      publicKey;
  private SecurityProvider securityProvider_;
}
