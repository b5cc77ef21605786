package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The PSS specific initialize methods of an RSA key pair generator.
 */
public interface PssKeyPairGenerator {

  /**
   * Initializes the key pair generator object for a PSS key of the given size.
   *
   * @param keysize the size of the key in bits
   * @param algParams algorithm specific parameters
   */
  public void initialize (int keysize, AlgorithmParameterSpec algParams);

  /**
   * Initializes the key pair generator object for a PSS key of the given size,
   * using the given random number generator.
   *
   * @param keysize the size of the key in bits
   * @param algParams algorithm specific parameters
   * @param random the random number generator to be used
   */
  public void initialize (int keysize, AlgorithmParameterSpec algParams, SecureRandom random);

  /**
   * Initializes the key pair generator object for a PSS key of the given size, public
   * exponent and algorithm parameters.
   *
   * @param keysize the size of the key in bits
   * @param publicExponent the public exponent to use
   * @param algParams algorithm specific parameters
   * @param random the random number generator to be used
   */
  public void initialize (int keysize, BigInteger publicExponent, AlgorithmParameterSpec algParams, SecureRandom random);

  /**
   * Initializes the key pair generator object by algorithm-specific parameters in algParams.
   *
   * @param algParams algorithm specific parameters
   * @throws java.security.InvalidAlgorithmParameterException if the parameters are invalid
   */
  public void initialize (AlgorithmParameterSpec algParams) throws InvalidAlgorithmParameterException;

  /**
   * Initializes the key pair generator object by algorithm-specific parameters in algParams,
   * using the given random number generator.
   *
   * @param algParams algorithm specific parameters
   * @param random the random number generator to be used
   * @throws java.security.InvalidAlgorithmParameterException if the parameters are invalid
   */
  public void initialize (AlgorithmParameterSpec algParams, SecureRandom random) throws InvalidAlgorithmParameterException;

}
