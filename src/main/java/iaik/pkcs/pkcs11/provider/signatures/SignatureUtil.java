package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs11.Util;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * This utility class offers static methods for conversions (eg. ASN.1 to R and
 * S vice versa) used in Signature implementations.
 */
public abstract class SignatureUtil {

  /**
   * Creates a new signature util. The constructor is "protected" since
   * it is not desired to instantiate this class.
   */
  protected SignatureUtil() { }

  /**
   * Decodes a DER encoded SEQUENCE of 2 INTEGERs (sigR and sigS) into
   * the byte array sigR||sigS. 
   * The input has the following structure:
   * 
   * <p> <code> 
   * SigR ::= INTEGER<br>
   * SigS ::= INTEGER<br>
   *<br>
   * Signature ::= SEQUENCE {<br>
   * &nbsp; SigR<br>
   * &nbsp; SigS<br>
   * }<br>
   * </code></p>
   * 
   * @param    value
   *             The DER encoded SEQUENCE of sigR and sigS.
   * @param    elementSize
   *             The length of each of sigR and sigS in the output; if less
   *             than 1, the length of the longer of both values is used.
   * @return
   *              sigR||sigS, each left-padded with zeros to the element size.
   *             
   * @exception SignatureException
   *              If <code>value</code> could not be converted
   *  
   * @see SignatureUtil#RStoASN1
   */
  public static byte[] ASN1toRS(byte[] value, int elementSize) throws SignatureException {  
    try {
      // get the sequence of sigR and sigS
      ASN1 treverse = new ASN1 (value);
      // Only an outer SEQUENCE with exactly two components is accepted.
      if (!treverse.toASN1Object().isA(ASN.SEQUENCE)) {
        throw new SignatureException("Error decoding r and s. The ASN.1 object is no SEQUENCE.");
      }
      
      int count = treverse.countComponents();
      if (count != 2){
        throw new SignatureException("Error decoding r and s. The number of components is not 2.");
      }
      
      ASN1Object asn1R = treverse.getComponentAt(0);
      ASN1Object asn1S = treverse.getComponentAt(1);
      // A component that is not an INTEGER fails this cast; the catch below reports it as a
      // SignatureException.
      BigInteger r = (BigInteger)asn1R.getValue();
      BigInteger s = (BigInteger)asn1S.getValue();
      byte[] rBytes = Util.unsignedBigIntergerToByteArray(r);
      byte[] sBytes = Util.unsignedBigIntergerToByteArray(s);
      // Example: a 32-byte r, a 31-byte s and elementSize 0 give sigLen 32 and a 64-byte result,
      // with one leading zero byte before s. An elementSize shorter than r or s makes the copy
      // offset negative and the call fails.
      int sigLen = (elementSize < 1) ? Math.max(rBytes.length, sBytes.length) : elementSize;
      byte[] rS = new byte[2*sigLen];

      // Each value is right-aligned in its half, so shorter values get leading zero bytes.
      System.arraycopy(rBytes, 0, rS, sigLen-rBytes.length, rBytes.length);
      System.arraycopy(sBytes, 0, rS, 2*sigLen-sBytes.length, sBytes.length);      

      return rS;
    } catch (Exception ex) {
      // Every failure, including the two SignatureExceptions above, comes out with this message
      // prefix.
      throw new SignatureException("Error decoding r and s: " + ex.toString());
    }
  }
  
  /**
   * Returns the DER encoded INTEGERS output of a signature device.
   * The conversion is done using the following algorithm:
   * 
   * <p> <code> 
   * SigR ::= INTEGER<br>
   * SigS ::= INTEGER<br>
   *<br>
   * Signature ::= SEQUENCE {<br>
   * &nbsp; SigR<br>
   * &nbsp; SigS<br>
   * }<br>
   * </code></p>
   * 
   * @param    outputRS
   *             An array containing sigR||sigS produced by a signature
   *             device.
   * @return
   *              The DER encoding of the <code>outputRS</code> array
   *              as SEQUENCE of 2 INTEGERs
   *              (<code>0x30 a0 02 b1||{sigR} 02 b2||{sigS}</code>) 
   *             
   * @exception SignatureException
   *              If <code>outputRS</code> could not be converted
   *  
   */  
  public static byte[] RStoASN1(byte[] outputRS) throws SignatureException {
    // The input is split in two equal halves; with an odd length the last byte is ignored. For
    // example, 65 bytes give 32-byte halves, and byte 64 is unused.
    int len = outputRS.length/2;
    byte[] r = new byte[len];
    byte[] s = new byte[len];
    
    // decompose outputRS array into two byte[] r and s
    System.arraycopy(outputRS, 0, r, 0, len);
    System.arraycopy(outputRS, len, s, 0, len);
    
    // and encode the byte[] as unsigned BigIntegers
    BigInteger r_BI = new BigInteger(1, r);
    BigInteger s_BI = new BigInteger(1, s);

    // create the ASN.1 DER encoded SEQUENCE of r and s.
    ConstructedType encanum = new SEQUENCE();
    encanum.addComponent(new INTEGER(r_BI));
    encanum.addComponent(new INTEGER(s_BI));

    try {
      return (new ASN1(encanum)).toByteArray();
    } catch (CodingException ex) {
      throw new SignatureException("Error encoding r and s: " + ex.toString());
    }  
  }
  
}
