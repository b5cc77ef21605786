package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

/**
 * This interface defines methods used by some Provider classes to process
 * the keys in the manner needed by a PKCS#11 provider.
 */
public interface KeyHandler {

  /**
   * Processes the supplied key by converting it to a PKCS#11 key.
   * This method is used with {@link java.security.KeyFactory#translateKey
   * KeyFactory.translateKey()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param key the key to process.
   * @return The handled key, a PKCS#11 key.
   * @exception InvalidKeyException if the key cannot be handled by this
   *      provider.
   */
  public Key handleKeyFactoryTranslateKey(String algorithm, Key key)
      throws InvalidKeyException;

  /**
   * Processes the supplied key for use with
   * {@link java.security.KeyFactory#generatePublic
   * KeyFactory.generatePublic()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param keySpec the key specification, which may be modified.
   * @return The modified key specification.
   */
  public KeySpec handleKeyFactoryGeneratePublic(String algorithm,
      KeySpec keySpec);

  /**
   * Processes the supplied key for use with
   * {@link java.security.KeyFactory#generatePrivate
   * KeyFactory.generatePrivate()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param keySpec the key specification, which may be modified.
   * @return The modified key specification.
   */
  public KeySpec handleKeyFactoryGeneratePrivate(String algorithm,
      KeySpec keySpec);

  /**
   * Processes the supplied key for use with
   * {@link javax.crypto.SecretKeyFactory#translateKey
   * SecretKeyFactory.translateKey()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param key the key to process.
   * @return The handled key, a PKCS#11 key.
   */
  public javax.crypto.SecretKey handleSecretKeyFactoryTranslateKey(
      String algorithm, javax.crypto.SecretKey key);

  /**
   * Processes the supplied key specification for use with
   * {@link javax.crypto.SecretKeyFactory#generateSecret
   * SecretKeyFactory.generateSecret()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param keySpec the key specification, which may be modified.
   * @return The modified key specification.
   */
  public KeySpec handleSecretKeyFactoryGenerateSecret(String algorithm,
      KeySpec keySpec);

  /**
   * Processes the supplied key for use with
   * {@link Cipher#init Cipher.init()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param opmode the operational mode of this cipher. This is one of
   *      Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE
   *      or Cipher.UNWRAP_MODE.
   * @param key the key to process.
   * @return The handled key, a PKCS#11 key.
   * @exception InvalidKeyException if the key cannot be handled by this
   *      provider.
   */
  public Key handleCipherKey(String algorithm, int opmode, Key key)
      throws InvalidKeyException;

  /**
   * Processes the supplied key for use with
   * {@link Mac#init Mac.init()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param key the key to process.
   * @return The handled key, a PKCS#11 key.
   * @exception InvalidKeyException if the key cannot be handled by this
   *      provider.
   */
  public Key handleMacKey(String algorithm, Key key)
      throws InvalidKeyException;

  /**
   * Processes the supplied key for use with
   * {@link KeyAgreement#init KeyAgreement.init()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param key the key to process.
   * @param params the algorithm parameter specification. This may be
   *      modified as well.
   * @return The handled key, a PKCS#11 key.
   * @exception InvalidKeyException if the key cannot be handled by this
   *      provider.
   */
  public Key handleKeyAgreementKey(String algorithm, Key key,
      AlgorithmParameterSpec params)
      throws InvalidKeyException;

  /**
   * Processes the supplied key for use with
   * {@link KeyAgreement#doPhase KeyAgreement.doPhase()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param key the key to process.
   * @return The handled key, a PKCS#11 key.
   * @exception InvalidKeyException if the key cannot be handled by this
   *      provider.
   */
  public Key handleKeyAgreementPhaseKey(String algorithm, Key key)
      throws InvalidKeyException;

  /**
   * Processes the supplied key for use with
   * {@link java.security.Signature#initSign Signature.initSign()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param key the key to process.
   * @return The handled key, a PKCS#11 key.
   * @exception InvalidKeyException if the key cannot be handled by this
   *      provider.
   */
  public PrivateKey handleSignatureKey(String algorithm, PrivateKey key)
      throws InvalidKeyException;

  /**
   * Processes the supplied key for use with
   * {@link java.security.Signature#initVerify Signature.initVerify()}.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param key the key to process.
   * @return The handled key, a PKCS#11 key.
   * @exception InvalidKeyException if the key cannot be handled by this
   *      provider.
   */
  public PublicKey handleVerificationKey(String algorithm, PublicKey key)
      throws InvalidKeyException;

  /**
   * Returns a {@link SecretKey} to be used as a template for keys that
   * will be generated.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param keysize the size of the generated key, in bits.
   * @return The template key.
   */
  public SecretKey getKeyGeneratorTemplate(String algorithm, int keysize);

  /**
   * Returns a {@link SecretKey} to be used as a template for keys that
   * will be generated.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param params the parameters for the generated key.
   * @return The template key.
   * @exception InvalidAlgorithmParameterException if the supplied parameters
   *      are invalid or inconsistent with this generator.
   */
  public SecretKey getKeyGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException;

  /**
   * Returns a {@link KeyPair} object to be used as a template
   * for keys that will be generated.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param keysize the keysize of the generated keys, in bits.
   * @return The template key pair.
   */
  public KeyPair getKeyPairGeneratorTemplate(String algorithm, int keysize);

  /**
   * Returns a {@link KeyPair} object to be used as a template
   * for keys that will be generated.
   *
   * @param algorithm the PKCS#11-specific name for a particular algorithm.
   * @param params the parameters for the generated keys.
   * @return The template key pair.
   * @exception InvalidAlgorithmParameterException if the supplied parameters
   *      are invalid or inconsistent with this generator.
   */
  public KeyPair getKeyPairGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException;

} // interface KeyHandler
