package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The abstract base class of all PKCS11 secret key factories. This class
 * provides common functionality for extracting key values. This class is NOT
 * thread safe!
 * 
 */
public abstract class SecretKeyFactory extends PKCS11SecretKeyFactory
{

  /**
   * Creates the key template required to create a key with the given key
   * specification. This includes all type-specific attributes such as key type,
   * key length etc.
   * 
   * @param keySpec
   *          The key specification.
   * @return The key template.
   * @exception java.security.spec.InvalidKeySpecException
   *              If the given key spec could not be proccessed to create the
   *              corresponding key.
   */
  protected abstract iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (
      KeySpec keySpec) throws InvalidKeySpecException;

  /**
   * Extracts the VALUE attribute of the given PKCS#11 key object.
   * 
   * @param keyObject
   *          The key object.
   * @return The VALUE attribute of the key object.
   * @exception IAIKPkcs11Exception
   *              If the key object has no VALUE attribute.
   * @exception NonExtractableComponentException
   *              If the VALUE attribute is sensitive.
   */
  protected byte[] extractKeyMaterial (Key keyObject)
  {
    byte[] rawKeyValue = null;

    // The cast assumes the VALUE entry of the attribute table is a ByteArrayAttribute.
    ByteArrayAttribute valueAttribute = (ByteArrayAttribute) keyObject
        .getAttributeTable ().get (Attribute.VALUE);
    // Absence is checked before sensitivity, so a missing value reports IAIKPkcs11Exception rather
    // than NonExtractableComponentException. Both are unchecked and pass through pkcs11GetKeySpec
    // unchanged.
    if (!valueAttribute.isPresent ()) {
      throw new IAIKPkcs11Exception (
          "The PKCS#11 key object does not possess a value attribute.");
    }
    else if (valueAttribute.isSensitive ()) {
      throw new NonExtractableComponentException (
          "The PKCS#11 key object's value attribute is sensitive.");
    }
    rawKeyValue = valueAttribute.getByteArrayValue ();

    return rawKeyValue;
  }

  /**
   * Return the software delegate algorithm. This method simply returns
   * {@link #getAlgorithmName()}.
   */
  protected String getSoftwareDelegateAlgorithm ()
  {
    return getAlgorithmName ();
  }

  /**
   * Checks, whether the given algorithm is accepted by this secret key
   * factory.
   * 
   * @param algorithm
   *          The algorithm to check for.
   * @return true, if the algorithm is accepted.
   */
  protected abstract boolean isAlgorithmAccepted (String algorithm);

  /**
   * Checks, whether the given format for the encoding of the generated key is
   * accepted.
   * 
   * @param format
   *          The format to check for.
   * @return true, if the format is accepted.
   */
  protected boolean isFormatAccepted (String format)
  {
    return (true);
  }

  /**
   * Does the actual work of generating a secret key by using PKCS#11. The key
   * spec contains all required parameters for the concrete key type. This
   * method checks the type of the key spec, creates a template for the new key,
   * and then calls createKey.
   * 
   * @param keySpec
   *          The specification (parameters) for the secret key to be created.
   * @return The SecretKey.
   * @exception java.security.spec.InvalidKeySpecException
   *              If the given key spec could not be proccessed and transformed
   *              to a secret key.
   */
  protected SecretKey pkcs11GenerateSecret (KeySpec keySpec)
      throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException (
          "Argument \"keySpec\" must not be null."); //$NON-NLS-1$
    }

    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException (
          "Argument \"keySpec\" must be of instance " //$NON-NLS-1$
          + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec."); //$NON-NLS-1$
    }

    // This must be stored before createKey, because initializeSession reads it to choose the token
    // manager and the session type.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

    // Create a key template for this key type based on the given key spec.
    iaik.pkcs.pkcs11.objects.Object keyCreationTemplate = createKeyCreationTemplate (((PKCS11KeySpec) keySpec)
        .getKeySpec ());

    // Assemble the final template.
    GenericTemplate template = new GenericTemplate ();

    // First, add all present attributes of the key template.
    iaik.pkcs.pkcs11.objects.Object keyTemplate = ((PKCS11KeySpec) keySpec).getKeyTemplate ();
    // The caller's template is optional. It is added first so that the type-specific attributes
    // added next replace any attribute both define; e.g. a caller's key type cannot override the
    // factory's.
    if (keyTemplate != null) {
      template.addAllPresentAttributes (keyTemplate);
    }

    // Now, overwrite with special createKeyCreationTemplate().
    template.addAllPresentAttributes (keyCreationTemplate);

    // Create key objects for the template.
    return (SecretKey) createKey (template);
  }

  /**
   * Does the actual work of returning a specification (key material and
   * parameters) of the given key using the PKCS#11 API in the requested format.
   * SecretKeySpec and PKCS11KeySpec are supported. The actual key is found by
   * reading the VALUE attribute of the provided key.
   * 
   * @param key
   *          The key.
   * @param keySpecClass
   *          The specification (class) of the returned key material.
   * @return A key specification containing the key material.
   * @exception java.security.spec.InvalidKeySpecException
   *              If this factory cannot determine or extract the requested key
   *              spec.
   */
  protected KeySpec pkcs11GetKeySpec (SecretKey key, Class keySpecClass)
      throws InvalidKeySpecException
  {

    // Check arguments for consistency.
    if (key == null) {
      throw new NullPointerException (
          "Argument \"key\" must not be null."); //$NON-NLS-1$
    }
    else if (keySpecClass == null) {
      throw new NullPointerException ("Argument \"keySpecClass\" " //$NON-NLS-1$
          + "must not be null."); //$NON-NLS-1$
    }

    // Now, check whether we can really get all data out of the provided
    // key.
    KeySpec keySpec;
    // Only IAIKPKCS11SecretKey instances are accepted. engineGetKeySpec forwards any
    // IAIKPKCS11Key, so other PKCS#11 key kinds end here with InvalidKeySpecException.
    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11Key iaikKey = (IAIKPKCS11Key) key;
      iaik.pkcs.pkcs11.objects.Key keyObject =
          iaikKey.getKeyObject ();
      // The value is read before keySpecClass is checked, so a sensitive or valueless key fails
      // with an unchecked exception even for an unsupported spec class.
      byte[] rawKeyValue = extractKeyMaterial (keyObject);

      // The IAIKPKCS11Key instance delivers enough key material.
      if (keySpecClass.equals (SecretKeySpec.class)) {

        // The algorithm name comes from this factory, not from the key.
        keySpec = new SecretKeySpec (rawKeyValue, getAlgorithmName ());
      }
      else if (keySpecClass.equals (PKCS11KeySpec.class)) {
        KeySpec algorithmKeySpec = new SecretKeySpec (rawKeyValue,
            getAlgorithmName ());

        // Create the PKCS11 key spec without a key template.
        // Set the session operation based on the key's PRIVATE attribute.
        boolean privateKey = keyObject.getPrivate ().getBooleanValue ();
        // A private object needs a logged-in user session, while a public one can be read in an RO
        // session. No key template is carried over.
        keySpec = new PKCS11KeySpec (algorithmKeySpec, iaikKey
            .getTokenManager (), null, !privateKey, privateKey);
      }
      else {

        // Key spec class is invalid.
        throw new InvalidKeySpecException (
            "The given key spec class is invalid. " //$NON-NLS-1$
                + "It must be of SecretKeySpec."); //$NON-NLS-1$
      }
    }
    else {

      // The key was not an IAIKPKCS11SecretKey.
      throw new InvalidKeySpecException (
          "For this factory, the key must be a IAIKPKCS11SecretKey."); //$NON-NLS-1$
    }

    return keySpec;
  }

  /**
   * Checks if the given key spec is a SecretKeySpec and if its algorithm is
   * supported. If the provided key specification is not valid, an exception
   * is thrown.
   * 
   * @param keySpec
   *          The key specification to be tested.
   * @exception java.security.spec.InvalidKeySpecException
   *              If the algorithm is not supported.
   */
  protected void validateKeySpec (KeySpec keySpec)
      throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException (
          "Argument \"keySpec\" must not be null."); //$NON-NLS-1$
    }

    // Only SecretKeySpec passes; any other type, including PKCS11KeySpec, is rejected.
    if (keySpec instanceof SecretKeySpec) {
      SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;

      String algorithm = secretKeySpec.getAlgorithm ();
      if (!isAlgorithmAccepted (algorithm)) {
        throw new InvalidKeySpecException (
            "The algorithm of the given spec is unsupported: " + algorithm);
      }
      algorithm = secretKeySpec.getAlgorithm ();
      if (!isFormatAccepted (algorithm)) {
        throw new InvalidKeySpecException (
            "The format of the key encoding of the given spec is " 
                + "unsupported: " + algorithm);
      }
    }
    else {
      throw new InvalidKeySpecException (
          "The key spec must be of type javax.crypto.spec.SecretKeySpec."); 
    }
  }
}
