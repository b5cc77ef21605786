package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.md.Md2;

/** 
 * RSA signature algorithm using the MD2 message digest algorithm and MGF1 as mask generating function.
 */
public class MD2withRSAandMGF1Signature extends MGF1RSASignatureBase {
  
  /**
   * Default constructor creating a new RSA signature algorithm 
   * using the PKCS#1-v2 RSA Signature Scheme with Appendix and MGF1, 
   * specifying the hash algorithm to be md2.
   */
  public MD2withRSAandMGF1Signature () {
    
    // The name is passed first; the fields below are set only after the base constructor returns.
    super("MD2withRSAandMGF1");
    
    hashAlgorithmId = (AlgorithmID)AlgorithmID.md2.clone();
    mgf1AlgorithmId = (AlgorithmID)AlgorithmID.mgf1.clone();
    // The id is cloned so the shared mgf1 constant stays unchanged; its parameter names MD2, the
    // digest the mask generator uses.
    mgf1AlgorithmId.setParameter(hashAlgorithmId.toASN1Object());
    hash = new Md2();
        
    mgf1 = new MGF1(hashAlgorithmId, hash);
    
    // Must equal the 16-byte MD2 output.
    hashLength = 16;
  }
  
}
