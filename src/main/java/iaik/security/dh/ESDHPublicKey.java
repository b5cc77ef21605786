package iaik.security.dh;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements a ESDH public key object. Use this class to
 * import a ESDH public key encoded according to X.509.
 */
public class ESDHPublicKey extends PublicKeyInfo
  implements Serializable, javax.crypto.interfaces.DHPublicKey {

  /**
   * The public key value.
   */
  private BigInteger publicValue;

  /**
   * The encoded key.
   */
  private transient ASN1 encoding;
  
  /**
   * The key params.
   */
  private transient ESDHParameterSpec keyParams;

  // static methods:

  /**
   * Performs a simple arithmetical check on a ESDH public key: the public
   * value y has to be greater than 2 and less than p-1, and
   * {@code y^q mod p} has to be 1.
   *
   * @param key The ESDH key to check.
   * @exception InvalidKeyException If the check fails.
   */
  public static void validatePublicKey(ESDHPublicKey key) 
    throws InvalidKeyException {
    // Needs parameters of type ESDHParameterSpec. A key decoded without parameters has none.
    BigInteger y= key.getY();
    BigInteger p= ((ESDHParameterSpec)key.getParams()).getP();
    BigInteger q= ((ESDHParameterSpec)key.getParams()).getQ();
    BigInteger pm1= p.subtract(BigInteger.valueOf(1));
    // Both bounds are strict, so y must lie in 3..p-2. BigInteger.compareTo returns only -1, 0 or
    // 1, so comparing against 1 and -1 is exact.
    if ((y.compareTo(BigInteger.valueOf(2))== 1) 
      && (y.compareTo(pm1)== -1))
    {
      // With p = 23 and q = 11, y = 3 passes because 3^11 mod 23 = 1, while y = 5 fails because
      // 5^11 mod 23 = 22.
      if (y.modPow(q,p).compareTo(BigInteger.valueOf(1))== 0) return;
      throw new InvalidKeyException("The key is not valid (y^q mod p == 1)");
    }
    throw new InvalidKeyException("The key is not valid (y is not in the interval [2,p-1])");
  }
  
  // public methods:

  /**
   * Returns a String representation of this ESDH public key.
   *
   * @return A String representation.
   */
  public String toString() {
    StringBuffer result= new StringBuffer();
    result.append("ESDH public key");
    result.append((keyParams== null)? ":\n" 
      : " ("+keyParams.getP().bitLength()+" bits):\n");
    result.append("y: "+publicValue.toString(16)+"\n");
    if (keyParams!= null)
      result.append("key parameters:\n"+keyParams.toString()+"\n");
    return result.toString();
  }

  /**
   * Returns a hashcode for this ESDHPublicKey.
   *
   * @return The hashcode for this ESDHPublicKey.
   */
  public int hashCode() {
    // A key decoded without parameters has none, so only y is hashed then.
    return publicValue.hashCode()^((keyParams== null)? 0 : keyParams.hashCode());
  }

  /**
   * Returns the X.509 ESDH public value y.
   *
   * @return The X.509 ESDH public value y.
   */
  public BigInteger getY() {
    return publicValue;
  }

  /**
   * Returns the ESDH parameters <em>p</em>, <em>g</em>, <em>q</em>,
   * the (optional) <em>j</em>, the seed and the pgenCounter.
   *
   * @return The ESDH parameters.
   */
  public DHParameterSpec getParams() {
    return keyParams;
  }

  /**
   * Returns the fingerprint of the encoded public key.
   *
   * @return The fingerprint of the encoded public key.
   */
  public byte [] getFingerprint() {
    // The fingerprint covers only the DER INTEGER y held in encoding, not the parameters or the
    // algorithm identifier.
    return encoding.fingerprint();
  }

  /**
   * Returns the algorithm "ESDH" of this public key.
   *
   * @return The algorithm "ESDH" of this public key.
   */
  public String getAlgorithm() {
    return "ESDH";
  }

  /**
   * Returns the ASN.1 encoding of this ESDH public key.
   *
   * @return The ASN.1 encoding of this ESDH public key.
   */
  public byte[] encode() {
    // Returns the bare INTEGER y, which forms the contents of the subjectPublicKey BIT STRING.
    return encoding.toByteArray();
  }

  /**
   * Sets the value of this ESDH public key from its DER encoded form.
   *
   * @param encodedKey The encoded public key.
   * @exception InvalidKeyException If the encoded key is errornous.
   */
  protected void decode(byte[] encodedKey) 
    throws InvalidKeyException {
    try {
      // encodedKey holds the BIT STRING contents. The parameters come from public_key_algorithm,
      // which must already be set when this runs.
      encoding= new ASN1(encodedKey);
      publicValue= (BigInteger)encoding.toASN1Object().getValue();
      ASN1Object params= public_key_algorithm.getParameter();
      // Parameters are optional here. Without them keyParams stays null, which toString allows
      // for.
      if (params!= null) {
        BigInteger p= (BigInteger)params.getComponentAt(0).getValue();
        BigInteger g= (BigInteger)params.getComponentAt(1).getValue();
        BigInteger q= (BigInteger)params.getComponentAt(2).getValue();
        BigInteger j= null;
        byte[] seed= null;
        int pgenCounter= 0;
        // optional components: j as INTEGER, seed and pgenCounter as SEQUENCE
        for (int i= 0; i< params.countComponents()-3; i++) {
          if (params.getComponentAt(i+3) instanceof INTEGER) {
            j= (BigInteger)params.getComponentAt(i+3).getValue();
          }
          if (params.getComponentAt(i+3) instanceof SEQUENCE) {
            ConstructedType pgen= (SEQUENCE)params.getComponentAt(i+3);
            seed= (byte[])pgen.getComponentAt(0).getValue();
            // intValue keeps only the low 32 bits of the counter.
            pgenCounter= ((BigInteger)pgen.getComponentAt(1).getValue()).intValue();
          }
        }
        
        keyParams= new ESDHParameterSpec(p, g, q, j, seed, pgenCounter);
      }
    } catch (Exception e) {
      // Every failure, including a wrong component type or a missing component, is reported as an
      // InvalidKeyException.
      throw new InvalidKeyException("No ESDH Public Key: "+e.toString());
    }
  }

  /**
   * Build the ASN.1 Key{Public}Info structure for the key.
   */
  private void buildKeyInfo() {
    try {
      // The encoding must be set before createPublicKeyInfo runs below.
      encoding= new ASN1(new INTEGER(publicValue)); 
      // as ASN.1 encoding of BIT_STRING contents
      SEQUENCE params= new SEQUENCE();
      // Uses the same layout as ESDHParameters.engineGetEncoded, so decode reads it back in the
      // same way.
      params.addComponent(new INTEGER(keyParams.getP()));
      params.addComponent(new INTEGER(keyParams.getG()));
      params.addComponent(new INTEGER(keyParams.getQ()));
      if (keyParams.getJ()!= null)
        params.addComponent(new INTEGER(keyParams.getJ()));
      if (keyParams.getSeed()!= null) {
        SEQUENCE pgen= new SEQUENCE();
        pgen.addComponent(new BIT_STRING(keyParams.getSeed()));
        pgen.addComponent(new INTEGER(keyParams.getPGenCounter()));
        params.addComponent(pgen);
      }
      // Cloned so that setting the parameters does not change the shared AlgorithmID.esdh.
      public_key_algorithm= (AlgorithmID)AlgorithmID.esdh.clone();
      public_key_algorithm.setParameter(params);
    } catch (CodingException e) {
      // The checked CodingException is rethrown as an unchecked exception.
      throw new InternalErrorException(e);
    }
    // Runs last, once both the encoding and the algorithm identifier are in place.
    createPublicKeyInfo();
  }

  // constructors:

  /**
   * Creates an instance of ESDHPublicKey from its encoded form.
   * 
   * @param keyBytes The DER encoded SubjectPublicKeyInfo structure.
   * @exception InvalidKeyException If the ANS.1 encoded key data has
   * syntax errors.
   */
  public ESDHPublicKey(byte[] keyBytes)
    throws InvalidKeyException {
    // The superclass parses the SubjectPublicKeyInfo and passes the key contents to decode.
    super(keyBytes);
  }

  /**
   * Creates an instance of ESDHPublicKey from a public key value.
   * 
   * @param y The public key value y.
   * @param keyParams The parameters for this key.
   */
  public ESDHPublicKey(BigInteger y, ESDHParameterSpec keyParams) {
    this.publicValue= y;
    // Stored by reference, not copied.
    this.keyParams= keyParams;
    buildKeyInfo();
  }

  /**
   * Creates an instance of ESDHPublicKey from an input stream.
   *
   * @param inputStream An input stream providing the encoded key date. 
   * @exception InvalidKeyException If the ANS.1 encoded key data has 
   * syntax errors.
   * @exception IOException If reading from the inputStream fails.
   */
  public ESDHPublicKey(InputStream inputStream)
    throws IOException, InvalidKeyException {
    super(inputStream);
  }

  /**
   * Creates an instance of ESDHPublicKey from a public key spec.
   *
   * @param keySpec The key spec object specifying this key.
   */
  public ESDHPublicKey(ESDHPublicKeySpec keySpec) {
    this.publicValue= keySpec.getY();
    // The seed from the key spec is copied by this constructor call.
    this.keyParams= new ESDHParameterSpec(keySpec.getP(), keySpec.getG(),
        keySpec.getQ(), keySpec.getJ(), keySpec.getSeed(), keySpec.getPGenCounter());
    buildKeyInfo();
  }

  /**
   * Creates an instance of ESDHPublicKey from an ASN.1 object.
   *
   * @param keyInfo An ASN.1 encoded keyInfo structure as defined in X.509.
   * @exception InvalidKeyException If the decoded data doesn't represent a 
   * ESDH public key.
   */
  public ESDHPublicKey(ASN1Object keyInfo)
    throws InvalidKeyException {
    super(keyInfo);
  }

}
