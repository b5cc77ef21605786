package iaik.security.dh;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements an ESDH private key object, embedded in a
 * {@link iaik.pkcs.pkcs8.PrivateKeyInfo PrivateKeyInfo} structure defined in PKCS#8.
 * The private key algorithm is the OID for the ESDH algorithm,
 * and the parameters are encoded conforming to the object syntax
 * for ESDHParameter.
 */
public class ESDHPrivateKey extends PrivateKeyInfo
  implements Serializable, javax.crypto.interfaces.DHPrivateKey {

  /**
   * The private key value.
   */
  private BigInteger privateValue;

  /**
   * The key params.
   */
  private transient ESDHParameterSpec keyParams;

  /**
   * The ANS.1 encoded key.
   */
  private transient ASN1 encoding;

  // public methods:

  /**
   * Returns a String representation of this ESDH private key.
   *
   * @return A String representation.
   */
  public String toString() {
    // Parameters may be absent here, so their bit length and text are added only when set.
    StringBuffer result= new StringBuffer();
    result.append("ESDH private key");
    result.append((keyParams== null)? ":\n" 
      : " ("+keyParams.getP().bitLength()+" bits):\n");
    result.append("x: "+privateValue.toString(16)+"\n");
    if (keyParams!= null)
      result.append("key parameters:\n"+keyParams.toString()+"\n");
    return result.toString();
  }

  /**
   * Returns a hashcode for this ESDHPrivateKey.
   *
   * @return The hashcode for this ESDHPrivateKey.
   */
  public int hashCode() {
    // Needs keyParams to be set.
    return privateValue.hashCode()^keyParams.hashCode();
  }

  /**
   * Returns the ESDH private value x.
   *
   * @return The ESDH private value x.
   */
  public BigInteger getX() {
    return privateValue;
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
   * Returns the algorithm "ESDH" of this private key.
   *
   * @return The algorithm "ESDH" of this private key.
   */
  public String getAlgorithm() {
    return "ESDH";
  }

  /**
   * Returns the ASN.1 encoding of this ESDH private key.
   *
   * @return The ASN.1 encoding of this ESDH private key.
   */
  public byte[] encode() {
    // Returns the DER of the bare INTEGER x, which forms the contents of the PKCS#8 privateKey
    // octet string, not the whole structure.
    return encoding.toByteArray();
  }

  /**
   * Sets the value of this ESDH private key from its DER encoded form.
   *
   * @param encodedKey The encoded private key.
   * @exception InvalidKeyException If the encoded key is errornous.
   */
  protected void decode(byte[] encodedKey) 
    throws InvalidKeyException {
    try {
      // encodedKey holds the privateKey octet-string contents. The parameters come from
      // private_key_algorithm, which must already be set when this runs.
      encoding= new ASN1(encodedKey);
      privateValue= (BigInteger)encoding.toASN1Object().getValue();
      // Parameters are required here. Without them the next line fails, and the failure is
      // reported as an InvalidKeyException.
      ASN1Object params= private_key_algorithm.getParameter();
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

      // The spec constructor copies the decoded seed.
      keyParams= new ESDHParameterSpec(p, g, q, j, seed, pgenCounter);
    } catch (Exception e) {
      // Every failure, including a wrong component type or a missing component, is reported as an
      // InvalidKeyException.
      throw new InvalidKeyException("No ESDH Public Key: "+e.toString());
    }
  }

  /**
   * Build the ASN.1 Key{Private}Info structure for the key.
   */
  private void buildKeyInfo() {
    try {
      // The encoding must be set before createPrivateKeyInfo runs below.
      encoding= new ASN1(new INTEGER(privateValue)); 
      // as ASN.1 encoding of octet string contents

      SEQUENCE params= new SEQUENCE();
      // Uses the same layout as ESDHParameters.engineGetEncoded: p, g, q, the optional j, then the
      // optional validation SEQUENCE.
      params.addComponent(new INTEGER(keyParams.getP()));
      params.addComponent(new INTEGER(keyParams.getG()));
      params.addComponent(new INTEGER(keyParams.getQ()));
      if (keyParams.getJ()!= null)
        params.addComponent(new INTEGER(keyParams.getJ()));
      // getSeed returns a fresh copy on each call.
      if (keyParams.getSeed()!= null) {
        SEQUENCE pgen= new SEQUENCE();
        pgen.addComponent(new BIT_STRING(keyParams.getSeed()));
        pgen.addComponent(new INTEGER(keyParams.getPGenCounter()));
        params.addComponent(pgen);
      }
      // Cloned so that setting the parameters does not change the shared AlgorithmID.esdh.
      private_key_algorithm= (AlgorithmID)AlgorithmID.esdh.clone();
      private_key_algorithm.setParameter(params);
    } catch (CodingException e) {
      // The checked CodingException is rethrown as an unchecked exception.
      throw new InternalErrorException(e);
    }
    // Runs last, once both the encoding and the algorithm identifier are in place.
    createPrivateKeyInfo();
  }

  // constructors:

  /**
   * Creates an instance of ESDHPrivateKey from its encoded form.
   * 
   * @param keyBytes The PKCS#8 encoded private key bytes.
   * @exception InvalidKeyException If the ANS.1 encoded key data has
   * syntax errors.
   */
  public ESDHPrivateKey(byte[] keyBytes)
    throws InvalidKeyException {
    // The superclass parses the PKCS#8 structure and passes the key contents to decode.
    super(keyBytes);
  }

  /**
   * Creates an instance of ESDHPrivateKey from a private key value.
   * 
   * @param x The private key value x.
   * @param keyParams The parameters for this key.
   */
  public ESDHPrivateKey(BigInteger x, ESDHParameterSpec keyParams) {
    this.privateValue= x;
    // Stored by reference, not copied.
    this.keyParams= keyParams;
    buildKeyInfo();
  }

  /**
   * Creates an instance of ESDHPrivateKey from an input stream.
   *
   * @param inputStream An input stream providing the encoded key date. 
   * @exception InvalidKeyException If the ANS.1 encoded key data has 
   * syntax errors.
   * @exception IOException If reading from the inputStream fails.
   */
  public ESDHPrivateKey(InputStream inputStream)
    throws IOException, InvalidKeyException {
    super(inputStream);
  }

  /**
   * Creates an instance of ESDHPrivateKey from a private key spec.
   *
   * @param keySpec The key spec object specifying this key.
   */
  public ESDHPrivateKey(ESDHPrivateKeySpec keySpec) {
    this.privateValue= keySpec.getX();
    // The seed from the key spec is copied by this constructor call.
    this.keyParams= new ESDHParameterSpec(keySpec.getP(), 
      keySpec.getG(), keySpec.getQ(), keySpec.getJ(), keySpec.getSeed(), keySpec.getPGenCounter());
    buildKeyInfo();
  }

  /**
   * Creates an instance of ESDHPrivateKey from an ASN.1 object.
   *
   * @param keyInfo An ASN.1 encoded keyInfo structure as defined in PKCS#8.
   * @exception InvalidKeyException If the decoded data doesn't represent a 
   * ESDH private key.
   */
  public ESDHPrivateKey(ASN1Object keyInfo)
    throws InvalidKeyException {
    super(keyInfo);
  }
}
