package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * The Mac implementation for the RC5 algorithm.
 */
public class Rc5Mac extends PKCS11Mac {

  /**
   * The MAC algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "MacRC5";

  /**
   * The mechanism.
   */
  protected Mechanism mechanism_;

  /**
   * The RC5 parameter.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;

  /**
   * True, if the RC5 parameters have changed.
   */
  protected boolean rc5ParameterSpecChanged_;

  // Constructors -----------------------------------------------------------

  /**
   * Creates a new Rc5Mac instance.
   */
  public Rc5Mac() {
  }

  // Protected Methods ------------------------------------------------------

  /**
   * Returns this MAC's name.
   * 
   * @return this MAC's name.
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }

  /**
   * Returns the mechanism of this MAC.
   * 
   * @return the mechanism of this MAC.
   */
  protected Mechanism getMechanism() {

    // the mechanism takes the word size and the number of rounds as parameters
    if (rc5ParameterSpecChanged_) {
      // Rebuilt only after pkcs11Init stored a new spec, with the word size converted to bytes
      // and the rounds copied from it. Before the first init the cached mechanism_ is null.
      Mechanism mechanism = (Mechanism) Mechanism.RC5_MAC.clone();

      if (rc5ParameterSpec_ != null) {
        int wordsize = rc5ParameterSpec_.getWordSize() / 8;
        int rounds = rc5ParameterSpec_.getRounds();
        mechanism.setParameters(new RC5Parameters(wordsize, rounds));

        rc5ParameterSpecChanged_ = false;
      }

      mechanism_ = mechanism;
    }

    return mechanism_;
  }

  /**
   * Returns an array containing the <code>Mechanism</code> objects that are used by a
   * <code>PKCS11Mac</code>. The returned mechanisms do not contain parameters. The
   * contained mechanisms are passed to a <code>TokenManager</code>.
   * <p>
   * Example: <code>[ RC5_MAC ]</code>
   * <p>
   * <b>NOTE</b>: The returned array is cached.
   * 
   * @return The mechanism that are used by this <code>PKCS11Mac</code>
   * @tokenmanaged This method may return a cached array (To improve performance).
   */
  public Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // Listed without parameters for the support check. This does not call getMechanism, so it
      // works before any init.
      usedMechanisms_ = new Mechanism[] { Mechanism.RC5_MAC };
    }

    return usedMechanisms_;
  }

  /**
   * Returns the MAC length according to the used mechanism.
   * <p>
   * 
   * @return The MAC length, or -1 if no RC5 parameters are set.
   */
  protected int pkcs11GetMacLength() {
    // Stays -1 until pkcs11Init stores a spec; after that the spec's word size in bytes is returned.
    int retVal = -1;

    // we assume, that the wordsize is the real result of the mac
    if (rc5ParameterSpec_ != null) {
      retVal = rc5ParameterSpec_.getWordSize() / 8;
    }

    return retVal;
  }

  /**
   * Initialises this MAC with a key and algorithm parameter specification.
   * 
   * @param key
   *          the key.
   * @param params
   *          the algorithm parameter specification.
   * 
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameter specification is inappropriate for this
   *              MAC.
   * @exception InvalidKeyException
   *              if the given key is inappropriate for this MAC.
   */
  protected void pkcs11Init(Key key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    // A null params also fails this test, so RC5 always needs an explicit spec.
    if (!(params instanceof RC5ParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "key must be of type javax.crypto.spec.RC5ParameterSpec!");
    }

    rc5ParameterSpec_ = (RC5ParameterSpec) params;
    // Stored before super.pkcs11Init because that call runs signInit, which reads getMechanism and
    // needs word size and rounds.
    rc5ParameterSpecChanged_ = true;

    super.pkcs11Init(key, params);
  }
}
