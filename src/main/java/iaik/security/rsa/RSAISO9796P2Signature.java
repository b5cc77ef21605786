/*
 * Adapts the ISO/IEC 9796-2 signature scheme to RSA using a raw RSA cipher in ECB mode with no
 * padding. The init methods create that cipher, with the private key for signing or the public key
 * for verifying, record the modulus bit length and pass the modulus to the superclass through
 * reset. produceSignature and openSignature then apply the cipher to the bytes they are given, so
 * an init method must run before either of them.
 */
package iaik.security.rsa;

import iaik.iso.iso9796.ISO9796P2Signature;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

import javax.crypto.Cipher;

/** 
 * Object to create and verify RSA based signatures according to
 * ISO/IEC 9796-2.
 */
public class RSAISO9796P2Signature extends ISO9796P2Signature {

  /**
   * Bit length of the current key's modulus, set by both init methods and used by openSignature to
   * check the signature length.
   */
  private int modulusBits;
  /**
   * Shared by signing and verification; until an init method runs it is null and both produce and
   * open throw NullPointerException.
   */
  private RSA cipher;
  
  protected byte[] produceSignature (byte[] data) throws SignatureException {
    
    if (cipher == null)
      throw new NullPointerException("RSA Cipher must not be null!");

    // Hands the cipher the random source currently set on this object before each signing.
    cipher.setSecureRandom(getSecureRandom());
    try {
      return cipher.doFinal(data, 0, data.length);
    } 
    catch (Exception ex) {
      throw new SignatureException(ex.toString());
    }
  }
  
  protected byte[] openSignature(byte[] signature) throws SignatureException {
    if (cipher == null)
      throw new NullPointerException("RSA Cipher must not be null!");
      
    // Rounds bits up to bytes, so a 1023-bit modulus gives (1023+7)>>3 = 127 and a 1024-bit one
    // gives 128; any other length is rejected before decryption.
    if (((modulusBits + 7) >> 3) != signature.length)
      throw new SignatureException("Signature value must be k bits long.");

    try {
      return cipher.doFinal(signature, 0, signature.length);
    } 
    catch (Exception ex) {
      throw new SignatureException(ex.toString());
    }
  }
  
  protected void engineInitVerify (PublicKey publicKey) throws InvalidKeyException {
    try {
      cipher = RSA.getInstance();
      cipher.setMode("ECB");
      cipher.setPadding("NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, publicKey, null);
      BigInteger modulus = ((java.security.interfaces.RSAPublicKey)publicKey).getModulus();
      modulusBits = modulus.bitLength();
      reset(modulus);
    } catch (InvalidKeyException ikEx) {
      throw ikEx;
    } catch (Exception ex) {
      throw new InvalidKeyException("InitVerify error: " + ex.toString());
    }
  }
    
  protected void engineInitSign (PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    // The key is set up first, and the random source stored afterwards is applied to the cipher in
    // produceSignature.
    this.engineInitSign(privateKey);
    this.setSecureRandom(random);
  }
  
  protected void engineInitSign (PrivateKey privateKey) throws InvalidKeyException {
    try {
      cipher = RSA.getInstance();
      cipher.setMode("ECB");
      cipher.setPadding("NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, privateKey, null);
      BigInteger modulus = ((java.security.interfaces.RSAPrivateKey)privateKey).getModulus();
      modulusBits = modulus.bitLength();
      reset(modulus);
    } catch (InvalidKeyException ikEx) {
      throw ikEx;
    } catch (Exception ex) {
      throw new InvalidKeyException("InitSign error: " + ex.toString());
    }
  }
  
  /**
   * Creates an ISO 9796-2 signature object, passing the given algorithm name
   * and parameters on to the superclass.
   * @param algorithm the algorithm name.
   * @param digestLen the length of the digest.
   * @param cid the identifier byte.
   */
  protected RSAISO9796P2Signature (String algorithm, int digestLen, byte cid) {
    super(algorithm, digestLen, cid);
  }

  /**
   * Creates an RSA based ISO 9796-2 signature object.
   */
  public RSAISO9796P2Signature () {
    super("RSA-ISO9796-2");
  }
}
