package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * The Mac implementation for the RC2 algorithm.
 */
public class Rc2Mac extends PKCS11Mac {

  /**
   * The MAC algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "MacRC2";

  /**
   * The RC2 parameter.
   */
  protected RC2ParameterSpec rc2ParameterSpec_;

  /**
   * True, if the RC2 parameters have changed.
   */
  protected boolean rc2ParameterSpecChanged_;

  /**
   * The mechanism.
   */
  protected Mechanism mechanism_;

  // Constructors -----------------------------------------------------------

  /**
   * Creates a new Rc2Mac instance.
   */
  public Rc2Mac() {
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

    // the mechanism takes the effective number of key bits as parameter
    if (rc2ParameterSpecChanged_) {
      // Rebuilt only after pkcs11Init stored a new spec. Otherwise the cached mechanism_ is
      // returned, which is null before the first init.
      Mechanism mechanism = (Mechanism) Mechanism.RC2_MAC.clone();

      if (rc2ParameterSpec_ != null) {
        int effectiveNumberBits = rc2ParameterSpec_.getEffectiveKeyBits();
        // Example: RC2ParameterSpec(40) yields RC2_MAC with RC2Parameters(40).
        mechanism.setParameters(new RC2Parameters(effectiveNumberBits));

        rc2ParameterSpecChanged_ = false;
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
   * Example: <code>[ RC2_MAC ]</code>
   * <p>
   * <b>NOTE</b>: The returned array is cached.
   * 
   * @return The mechanism that are used by this <code>PKCS11Mac</code>
   */
  public Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // Listed without parameters for the support check. This does not call getMechanism, so it
      // works before any init.
      usedMechanisms_ = new Mechanism[] { Mechanism.RC2_MAC };
    }

    return usedMechanisms_;
  }

  /**
   * Returns the MAC length according to the used mechanism.
   * <p>
   * 
   * @return The MAC length.
   */
  protected int pkcs11GetMacLength() {
    // the MAC length is fixed to 4 bytes
    int retVal = 4;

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

    // A null params also fails this test, so RC2 always needs an explicit spec.
    if (!(params instanceof RC2ParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "key must be of type javax.crypto.spec.RC2ParameterSpec!");
    }

    rc2ParameterSpec_ = (RC2ParameterSpec) params;
    // Stored before super.pkcs11Init because that call runs signInit, which reads getMechanism and
    // needs the effective key bits.
    rc2ParameterSpecChanged_ = true;

    super.pkcs11Init(key, params);
  }

}
