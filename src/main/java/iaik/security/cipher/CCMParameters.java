package iaik.security.cipher;

import iaik.utils.Util;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * A class that implements <em>JCA AlgorithmParameters</em>
 * for the CCM-mode.<p>
 * 
 */
public class CCMParameters extends AlgorithmParametersSpi {
  /**
   * No input length is kept, so a spec rebuilt from these values always has it unset.
   */
  private byte[] associatedData, nonce;
  
  private int macLength;

  /**
   * This method returns a String representation of this AlgorithmParameters.
   * 
   * @return String representation of this AlgorithmParameters
   */
  protected String engineToString() {
    return new StringBuffer("associatedData: ").
      append((this.associatedData!=null)? Util.toString(this.associatedData)
        : "null").append(", nonce: ").
      append((this.nonce!=null)?Util.toString(this.nonce):"null").
      append(", macLength: ").append(this.macLength).toString();
  }

  /**
   * Imports the specified parameters and decodes them according to the input
   * parameter, unused, holding the name of the decoding scheme.
   * 
   * @param params the encoded parameters.
   * @param decodingScheme the name of the decoding scheme (unused).
   * @exception IOException at all times.
   */
  protected void engineInit(byte[] params, String decodingScheme)
    	  throws IOException {
    throw new IOException("Method init(byte[] params, String format) " +
        "not yet implemented.");
  }

  /**
   * Imports the specified parameters.
   * 
   * @param params the parameters.
   * @exception IOException at all times.
   */
  protected void engineInit(byte[] params) throws IOException {
    throw new IOException("Method init(byte[] params) not yet implemented.");
  }

  /**
   * Imports the parameters specified by the given parameter spec.
   * 
   * @param paramSpec the parameter specification.
   * @exception InvalidParameterSpecException if paramSpec specifies an  
   * incorrect class.
   */
  protected void engineInit(AlgorithmParameterSpec paramSpec)
    	  throws InvalidParameterSpecException {
    // A null spec fails instanceof and then throws NullPointerException from getClass.
    if (!(paramSpec instanceof CCMParameterSpec))
      throw new InvalidParameterSpecException(new StringBuffer("Can not " +
        "initialize from class").append(paramSpec.getClass().getName())
        .toString());
    CCMParameterSpec spec = (CCMParameterSpec) paramSpec;
    // The arrays are shared with the spec, not copied.
    this.nonce=spec.getNonce();
    this.macLength=spec.getMacLength();
    this.associatedData=spec.getAssociatedData();
  }

  /**
   * Returns a parameter specification of this AlgorithmParameters. 
   * 
   * @param classSpec the specification class in which the parameters is
   * returned.
   * @exception InvalidParameterSpecException if classSpec specifies an  
   * incorrect class or the parameters are invalid.
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class classSpec)
    	  throws InvalidParameterSpecException {
    CCMParameterSpec spec;
    try{
      // Values set through the constructors are validated only here. If the nonce is null or
      // empty, every call builds a spec with a fresh random 7-byte nonce, so two calls return
      // different nonces. A -1 MAC length comes back as 16.
      spec=new CCMParameterSpec(-1,this.associatedData,this.nonce,this.macLength);
    }catch(Exception e){
      throw new InvalidParameterSpecException(e.toString());
    }   
    // CCMParameterSpec or any of its supertypes is accepted; requesting a subclass of it
    // throws.
    if (!classSpec.isAssignableFrom(spec.getClass())) {
      throw new InvalidParameterSpecException(new StringBuffer("Can not " +
        "convert to class ").append(classSpec.getName()).toString());
    }
    return spec;
  }

  /**
   * Returns the parameters in the primary encoded format. Returns null.
   * 
   * @return the parameters in the primary encoded format.
   */
  protected byte[] engineGetEncoded() { return null; }

  /**
   * Returns the parameters encoded in the specified scheme. Returns null.
   * 
   * @param encodingFormat the name of the encoding format (unused).
   * @return the parameter in the specified encoding scheme.
   */
  protected byte[] engineGetEncoded(String encodingFormat) { return null; }
    
  /** 
   * Construct a new CCMParameters object with the given parameters.
   * 
   * @param nonce the nonce which is used (could be accessed calling 
   * CCMParameterSpec.getNonce()
   * @param macLength the length of the mac-tag in bytes (could be 
   * accessed calling CCMParameterSpec.getMacLength()
   * @param associatedData the associatedData for the cipher 
   */
  public  CCMParameters(byte[] associatedData, byte[] nonce, int macLength){
    // The values are stored as given, without checks or copies.
    this.nonce=nonce;
    this.macLength=macLength;
    this.associatedData=associatedData;
  }

  /**
   * Constructs a new CCMParameters object with the default values for the
   * AlgorithmParameterSpec.
   */
  public CCMParameters() {
    // The nonce and associated data stay null, and the spec built later generates the nonce.
    this.macLength=-1;      // -1 selects the default mac-length
  }
}
