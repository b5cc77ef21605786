package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.md.RipeMd128;

/** 
 * RSA signature algorithm using the RIPEMD-128 message digest algorithm and MGF1 as mask generating function.
 */
public class RIPEMD128withRSAandMGF1Signature extends MGF1RSASignatureBase {
  
  /**
   * Default constructor creating a new RSA signature algorithm 
   * using the PKCS#1-v2 RSA Signature Scheme with Appendix and MGF1, 
   * specifying the hash algorithm to be RIPEMD-128.
   */
  public RIPEMD128withRSAandMGF1Signature () {
    
    super("RIPEMD128withRSAandMGF1");
    
    hashAlgorithmId = (AlgorithmID)AlgorithmID.ripeMd128.clone();
    mgf1AlgorithmId = (AlgorithmID)AlgorithmID.mgf1.clone();
    // The id is cloned so the shared mgf1 constant stays unchanged; its parameter names
    // RIPEMD-128, the digest the mask generator uses.
    mgf1AlgorithmId.setParameter(hashAlgorithmId.toASN1Object());
    hash = new RipeMd128();
        
    mgf1 = new MGF1(hashAlgorithmId, hash);
    
    // Must equal the 16-byte RIPEMD-128 output.
    hashLength = 16;
  }
  
}
