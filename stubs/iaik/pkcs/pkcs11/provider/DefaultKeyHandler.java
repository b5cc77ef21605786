// Stand-in for IAIK's iaik.pkcs.pkcs11.provider.DefaultKeyHandler: called members only, written from the callers (the
// KeyHandler interface is the first commit's); keys pass through as given, templates are made for AES, DES, DESede,
// generic secrets and RSA key pairs.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;

public class DefaultKeyHandler implements KeyHandler {
  public Key handleKeyFactoryTranslateKey(String algorithm, Key key) {
    return key;
  }

  public KeySpec handleKeyFactoryGeneratePublic(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  public KeySpec handleKeyFactoryGeneratePrivate(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  public javax.crypto.SecretKey handleSecretKeyFactoryTranslateKey(String algorithm, javax.crypto.SecretKey key) {
    return key;
  }

  public KeySpec handleSecretKeyFactoryGenerateSecret(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  public Key handleCipherKey(String algorithm, int opmode, Key key) {
    return key;
  }

  public Key handleMacKey(String algorithm, Key key) {
    return key;
  }

  public Key handleKeyAgreementKey(String algorithm, Key key, AlgorithmParameterSpec params) {
    return key;
  }

  public Key handleKeyAgreementPhaseKey(String algorithm, Key key) {
    return key;
  }

  public PrivateKey handleSignatureKey(String algorithm, PrivateKey key) {
    return key;
  }

  public PublicKey handleVerificationKey(String algorithm, PublicKey key) {
    return key;
  }

  /** keysize in bits; DES and DESede have fixed sizes. */
  public SecretKey getKeyGeneratorTemplate(String algorithm, int keysize) {
    SecretKey key;
    if ("AES".equalsIgnoreCase(algorithm)) {
      AESSecretKey aes = new AESSecretKey();
      aes.getValueLen().setLongValue((long) keysize / 8);
      key = aes;
    } else if ("DES".equalsIgnoreCase(algorithm)) {
      key = new DESSecretKey();
    } else if ("DESede".equalsIgnoreCase(algorithm) || "3DES".equalsIgnoreCase(algorithm)) {
      key = new DES3SecretKey();
    } else {
      GenericSecretKey generic = new GenericSecretKey();
      generic.getValueLen().setLongValue((long) keysize / 8);
      key = generic;
    }
    key.getToken().setBooleanValue(Boolean.FALSE);
    return key;
  }

  public SecretKey getKeyGeneratorTemplate(String algorithm, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("No key template for " + algorithm + " from " + params);
  }

  public KeyPair getKeyPairGeneratorTemplate(String algorithm, int keysize) {
    return getKeyPairGeneratorTemplate(algorithm, keysize, RSAKeyGenParameterSpec.F4);
  }

  public KeyPair getKeyPairGeneratorTemplate(String algorithm, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof RSAKeyGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("No key pair template for " + algorithm + " from " + params);
    }
    RSAKeyGenParameterSpec rsa = (RSAKeyGenParameterSpec) params;
    return getKeyPairGeneratorTemplate(algorithm, rsa.getKeysize(), rsa.getPublicExponent());
  }

  private static KeyPair getKeyPairGeneratorTemplate(String algorithm, int keysize, BigInteger exponent) {
    if (!"RSA".equalsIgnoreCase(algorithm)) {
      throw new IAIKPkcs11Exception("No key pair template for " + algorithm);
    }
    RSAPublicKey publicKey = new RSAPublicKey();
    publicKey.getModulusBits().setLongValue((long) keysize);
    publicKey.getPublicExponent().setByteArrayValue(exponent.toByteArray());
    publicKey.getToken().setBooleanValue(Boolean.FALSE);
    publicKey.getVerify().setBooleanValue(Boolean.TRUE);
    RSAPrivateKey privateKey = new RSAPrivateKey();
    privateKey.getToken().setBooleanValue(Boolean.FALSE);
    privateKey.getSign().setBooleanValue(Boolean.TRUE);
    privateKey.getSensitive().setBooleanValue(Boolean.TRUE);
    return new KeyPair(publicKey, privateKey);
  }
}
