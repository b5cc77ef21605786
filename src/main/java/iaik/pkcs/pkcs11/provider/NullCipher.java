/*
 * Implements an identity cipher for the JCE: each update or final call copies the requested slice
 * of input unchanged, either into a new array or into the caller's buffer at the given offset.
 * Init, mode and padding calls are accepted and ignored, and the class has no fields, so no state
 * carries between calls and update and doFinal behave alike. Wrapping returns a key's encoding and
 * unwrapping rebuilds a key from those bytes. isSupportedBy reports every token as able to run
 * this engine.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class extending {@link javax.crypto.CipherSpi} providing a null/identity 
 * cipher which does not apply any transformation to the data. 
 */
public class NullCipher extends CipherSpi implements PKCS11EngineClass {
  
  /**
   * Returns a new array of inputLength bytes copied from input at inputOffset; for example a
   * 10-byte input with offset 2 and length 4 yields bytes 2 to 5. The bounds check compares only
   * the end of the slice with the array length.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, 
      int inputLength) {
    
    if (input == null) {
      throw new NullPointerException("Argument \"input\" must not be null.");
    }
    if ((inputOffset + inputLength) > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          + "((inputOffset + inputLength) <= input.length).");
    }
    
    byte[] result = new byte[inputLength];
    System.arraycopy(input, inputOffset, result, 0, inputLength);
    return result;
  }
  
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLength,
      byte[] output, int outputOffset)
      throws ShortBufferException {
    
    if (input == null) {
      throw new NullPointerException("Argument \"input\" must not be null.");
    }
    if (output == null) {
      throw new NullPointerException("Argument \"output\" must not be null.");
    }
    if ((inputOffset + inputLength) > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          + "((inputOffset + inputLength) <= input.length).");
    }
    // Free room is output.length minus outputOffset; a 16-byte buffer at offset 10 has 6 bytes, so
    // 8 input bytes raise ShortBufferException before anything is copied.
    if ((output.length - outputOffset) < inputLength) {
      throw new ShortBufferException(new StringBuffer("Output is ")
          .append(inputLength).append("bytes long.")
          .append("The given buffer has only place for ")
          .append(output.length - outputOffset).append("bytes.").toString());
    }
    
    System.arraycopy(input, inputOffset, output, outputOffset, inputLength);
    // The count written always equals inputLength, since nothing is buffered or padded.
    return inputLength;
  }
  
  
  /**
   * A block size of 1 means no input is held back waiting to fill a block.
   */
  protected int engineGetBlockSize() {
    return 1;
  }
  
  
  /**
   * Without an IV or parameters, both getters return null.
   */
  protected byte[] engineGetIV() {
    return null;
  }
  
  
  /**
   * No key is used, so key size and output size are reported as -1 rather than computed.
   */
  protected int engineGetKeySize(Key key) {
    return -1;
  }
  
  
  protected int engineGetOutputSize(int inputLen) {
    return -1;
  }
  
  
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }
  
  
  /**
   * Key, parameters and random source are all ignored, so the cipher acts the same in every
   * opmode.
   */
  protected void engineInit(int opmode, Key key,
      AlgorithmParameters params, SecureRandom random) {
    // do nothing
  }
  
  
  protected void engineInit(int opmode, Key key, SecureRandom random) {
    // do nothing
  }
  
  
  protected void engineInit(int opmode, Key key,
      AlgorithmParameterSpec params, SecureRandom random) {
    // do nothing
  }
  
  
  protected void engineSetMode(String mode) {
    // do nothing
  }
  
  
  protected void engineSetPadding(String padding) {
    // do nothing
  }
  
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) {
    
    if (wrappedKey == null) {
      throw new NullPointerException("Argument \"wrappedKey\" "
          + "must not be null.");
    }
    // Public and private keys are rebuilt from their encoding with the given algorithm; any other
    // unwrapped key comes back as a "RAW" secret key over the wrapped bytes.
    if ((wrappedKeyType == Cipher.PUBLIC_KEY) || (wrappedKeyType == Cipher.PRIVATE_KEY)) {
      try {
        // The factory is looked up among installed providers by name; an unknown algorithm or a
        // malformed encoding ends as a ProviderException carrying the original cause.
        KeyFactory keyFactory = KeyFactory.getInstance(wrappedKeyAlgorithm);
        if (wrappedKeyType == Cipher.PUBLIC_KEY) {
          return keyFactory.generatePublic(new X509EncodedKeySpec(wrappedKey));
        }
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(wrappedKey));
      } catch (GeneralSecurityException e) {
        throw new ProviderException("Cannot unwrap key: " + e.getMessage(), e);
      }
    }
    return new SecretKeySpec(wrappedKey, "RAW");
  }
  
  
  /**
   * Same copy as the array form of engineDoFinal, because nothing is kept between update calls.
   */
  protected byte[] engineUpdate(byte[] data, int offset, int length) {
    
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if ((offset + length) > data.length) {
      throw new NullPointerException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    }
    byte[] result = new byte[length];
    System.arraycopy(data, offset, result, 0, length);
    return result;
  }
  
  
  /**
   * Mirrors the buffer form of engineDoFinal: same null, bounds and room checks in the same order,
   * then a straight copy.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLength,
      byte[] output, int outputOffset)
      throws ShortBufferException {
    
    if (input == null) {
      throw new NullPointerException("Argument \"input\" must not be null.");
    }
    if (output == null) {
      throw new NullPointerException("Argument \"output\" must not be null.");
    }
    if ((inputOffset + inputLength) > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          + "((inputOffset + inputLength) <= input.length).");
    }
    if ((output.length - outputOffset) < inputLength) {
      throw new ShortBufferException(new StringBuffer("Output is ")
          .append(inputLength).append("bytes long.")
          .append("The given buffer has only place for ")
          .append(output.length - outputOffset).append("bytes.").toString());
    }
    
    System.arraycopy(input, inputOffset, output, outputOffset, inputLength);
    return inputLength;
  }
  
  
  /**
   * Wrapping yields the key's own encoding, which engineUnwrap turns back into a key; a key whose
   * getEncoded returns null is wrapped as null.
   */
  protected byte[] engineWrap(Key key) {
    
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    return key.getEncoded();
  }
  
  
  /**
   * This method returns <code>true</code>. 
   * It does not check anything.
   * 
   * @param tm the {@link TokenManager} that contains the token.
   * @return <code>true</code> as this Engine is supported by all tokens.
   */
  public boolean isSupportedBy(TokenManager tm) {
    return true;
  }
  
} // class NullCipher
