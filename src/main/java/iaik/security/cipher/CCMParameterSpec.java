package iaik.security.cipher;

import iaik.security.random.SecRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * CCMParameterSpec. <p>
 *
 * The parameter spec for CCM operation mode.
 
 * @see java.security.spec.AlgorithmParameterSpec
 *
 */
public class CCMParameterSpec implements AlgorithmParameterSpec{
  private long inputLength;
  private int macLength;
  private byte[] nonce;
  private byte[] associatedData;

  /**
   * Returns the current nonce;
   * 
   * @return the current nonce
   */
  public byte[] getNonce(){
    return this.nonce;
  }

  /**
   * Returns the current macLength
   * 
   * @return the current macLength
   */
  public int getMacLength(){
    return this.macLength;
  }

  /**
   * Returns the current inputLength.
   * 
   * @return the current inputLength
   */
  public long getInputLength(){
    return this.inputLength;
  }

  /**
   * Returns the current associatedData
   * 
   * @return the current associatedData
   */
  public byte[] getAssociatedData(){
    return this.associatedData;
  }

  /**
   * Creates a new CCMParameterSpec setting the given parameters. The 
   * input-length is left unset. If nonce is null or empty a random nonce 
   * is generated with the default SecRandom.
   * 
   * @param associatedData The associatedData which is returned by 
   * {@link #getAssociatedData()}.
   * @param nonce the nonce to use for the en-/decryption-operations. If a
   * not secure nonce is set the whole encryption is not secure anymore!
   * @param macLength The length of the MAC. Valid values are: 4,6,8,10,12,
   * 14 and 16 bytes. If set to -1 the default value of 16 is used. 
   * @throws InvalidAlgorithmParameterException If you do not specify a 
   * valid nonce with a valid length. See {@link #CCMParameterSpec(long, byte[], 
   * byte[], int)} for more information on constraints.
   */
  public CCMParameterSpec(byte[] associatedData, byte[] nonce, int macLength) 
    throws InvalidAlgorithmParameterException {
    // Passing -1 leaves the input length unset, so a generated nonce is 7 bytes and no input
    // length limit is checked.
    this(-1, associatedData, nonce, macLength);
  }

  /**
   * Creates a new CCMParameterSpec setting the given parameters. If nonce is 
   * null or empty a random nonce is generated with the default SecRandom;
   * its size depends on the input-length.
   * 
   * @param inputLength the length of the input in bytes to be en-/decrypted.
   * If set to -1 the input-length is not set.
   * @param associatedData The associatedData which is returned by 
   * {@link #getAssociatedData()}.
   * @param nonce the nonce to use for the en-/decryption-operations. If a
   * not secure nonce is set the whole encryption is not secure anymore! 
   * Do not use the same nonce to encrypt two different data with the
   * same key!
   * @param macLength The length of the MAC. Valid values are: 4,6,8,10,12,
   * 14 and 16 bytes. If set to -1 the default value of 16 is used. 
   * @throws InvalidAlgorithmParameterException If the nonce length is not
   * between 7 and 13, the inputLength is invalid or too long for the nonce,
   * or the macLength is invalid.
   */
  public CCMParameterSpec(long inputLength, byte[] associatedData, 
    byte[] nonce, int macLength) throws InvalidAlgorithmParameterException {
    this.associatedData = associatedData;
    // The nonce and associated data arrays are kept without copying, and the getters return these
    // same arrays.
    this.nonce=nonce;
    this.macLength=macLength;
    this.inputLength=inputLength;

    // check nonce and generate new nonce if nonce is null 
    if(this.nonce==null || this.nonce.length==0){
      if(this.inputLength > -1){
        // The length field takes 15 minus the nonce length bytes. An 11-byte nonce leaves 4 bytes,
        // up to 2^32-1, which covers any input below Integer.MAX_VALUE. Larger inputs get a 7-byte
        // nonce and an 8-byte field.
        this.nonce=(this.inputLength<Integer.MAX_VALUE)?new byte[11]:new byte[7];  
      }else{  // inputLength not set, thus set default value
        // Without a known input length, 7 bytes is used because it leaves the widest length field.
        this.nonce=new byte[7];
      }
      SecRandom.getDefault().nextBytes(this.nonce);
    }else{
      // Lengths 7 to 13 leave a length field of 8 down to 2 bytes.
      if(this.nonce.length<7 || this.nonce.length>13){  // check length
        throw new InvalidAlgorithmParameterException("nonce length not " +
          "between 7 and 13");
      }
    }

    // check inputLength and macLength
    if(this.inputLength!=-1){
      if(this.inputLength<-1){
        throw new InvalidAlgorithmParameterException("invalid value for " +
          "inputLength");
      }else{
        // This is the largest length the field can encode. For a 13-byte nonce it is 2^16-1 =
        // 65535, and for an 11-byte nonce it is 4294967295. For a 7-byte nonce the double exceeds
        // the long range, so the cast yields Long.MAX_VALUE.
        long maxLength=(long) (Math.pow(2,8*(15-this.nonce.length))-1);
        // The MAC length is subtracted before its -1 default is replaced below, so -1 is taken
        // as the default of 16 here.
        if(this.inputLength-(this.macLength==-1?16:this.macLength) > maxLength){
          throw new InvalidAlgorithmParameterException("parameter " + 
            "inputLength or nonce too long");
        }
      }
    }
    // This check runs after the nonce step, so a random nonce may already have been drawn when it
    // throws.
    if(this.macLength==-1){       // use 16 byte as default length if not set
      this.macLength=16;
    }else if(this.macLength<4 || this.macLength>16){
      throw new InvalidAlgorithmParameterException("Specified mac-length not " +
        "between 4 and 16!"); 
    }else if(this.macLength%2!=0){
      throw new InvalidAlgorithmParameterException("Valid values for nonce " + 
        "length: 4,6,8,10,12,14 and 16 bytes");
    } 
  }

  /**
   * Creates a new CCMParameterSpec setting the given parameters and the 
   * default mac-length of 16 bytes. If nonce is null or empty a random 
   * nonce is generated with the default SecRandom.
   * 
   * @param inputLength the length of the input in bytes to be en-/decrypted
   * @param associatedData The associatedData which is returned by 
   * {@link #getAssociatedData()}.
   * @param nonce the nonce to use for the en-/decryption-operations. If a
   * not secure nonce is set the whole encryption is not secure anymore! 
   * Do not use the same nonce to encrypt two different data with the
   * same key!
   * @throws InvalidAlgorithmParameterException If you do not specify a 
   * valid nonce with a valid length. See {@link #CCMParameterSpec(long, byte[], 
   * byte[], int)} for more information on constraints. 
   */
  public CCMParameterSpec(long inputLength, byte[] associatedData,
    byte[] nonce) throws InvalidAlgorithmParameterException {
    this(inputLength, associatedData, nonce, -1);
  }

  /**
   * Creates a new CCMParameterSpec setting all values to a default value:
   * no input-length, the mac-length of 16 bytes, a random 7 byte nonce and
   * no associatedData.
   */
  public CCMParameterSpec() throws InvalidAlgorithmParameterException{
    this(-1,null,null,-1);
  }
}
